package org.dcm4che3.data;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: the UIDs (PS3.6
 * Annex A) that the app names by constant.
 */
public final class UID {
    private UID() {
    }

    /**
     * Only four UIDs here; dcm4che3's UID names all of them.
     */
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
    public static final String StorageCommitmentPushModelSOPInstance = "1.2.840.10008.1.20.1.1";
}
