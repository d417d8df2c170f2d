package org.dcm4che3.data;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: the DICOM value
 * representations of PS3.5 6.2. The number is the byte width of one binary value, 0 for text
 * VRs and -1 for SQ.
 */
public enum VR {
    AE(0), AS(0), AT(4), CS(0), DA(0), DS(0), DT(0), FD(8), FL(4), IS(0), LO(0), LT(0),
    OB(1), OD(8), OF(4), OL(4), OV(8), OW(2), PN(0), SH(0), SL(4), SQ(-1), SS(2), ST(0),
    SV(8), TM(0), UC(0), UI(0), UL(4), UN(1), UR(0), US(2), UT(0), UV(8);

    final int width;

    VR(int width) {
        this.width = width;
    }

    boolean isText() {
        return width == 0;
    }

    /** Text VRs whose value may hold several values separated by a backslash. */
    boolean isMultiValued() {
        return isText() && !"LT ST UT UR".contains(name());
    }

    boolean isSigned() {
        return "SS SL SV".contains(name());
    }

    boolean isFloat() {
        return "FL FD OF OD".contains(name());
    }

    /** In Explicit VR these VRs have two reserved bytes and a 32-bit length (PS3.5 7.1.2). */
    public boolean isLongLength() {
        return "OB OD OF OL OV OW SQ SV UC UN UR UT UV".contains(name());
    }

    /** The byte that pads a value to even length: NUL for UI and binary VRs, else a space. */
    public int paddingByte() {
        return isText() && this != UI ? ' ' : 0;
    }
}
