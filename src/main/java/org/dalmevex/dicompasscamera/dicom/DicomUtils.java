/*
 * Converts DICOM datasets to and from byte arrays and streams, and maps attribute keywords and tag
 * numbers both ways using the standard dcm4che dictionary. Writing and reading both use Explicit
 * VR Little Endian without file meta information, so bytes from getAttributesData read back
 * through getAttributes. Checked IOExceptions are rethrown as RuntimeException.
 */
package org.dalmevex.dicompasscamera.dicom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

public class DicomUtils {

    /**
     * Returns the value of the first tag in the array that has a non-null string, so array order
     * sets priority. Returns null if none match or the array is empty.
     */
    public static String getString(Attributes attributes, int tag[]) {
        String val = null;
        for(int t:tag) {
            val = attributes.getString(t);
            if(val!=null)
                break;
        }
        return val;
    }

    public static InputStream getAttributesStream(Attributes attrs) {
        return new ByteArrayInputStream(getAttributesData(attrs));
    }

    public static byte[] getAttributesData(Attributes attrs) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                DicomOutputStream dos = new DicomOutputStream(bos, UID.ExplicitVRLittleEndian);
                try {
                    // A null file meta information argument writes the bare dataset, with no
                    // preamble or header.
                    dos.writeDataset(null, attrs);
                } finally {
                    dos.close();
                }
                return bos.toByteArray();
            } finally {
                bos.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to write DICOM attributes to byte array", e);
        }
    }

    public static Attributes getAttributes(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            try {
                return getAttributes(bis);
            } finally {
                bis.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to read DICOM attributes from byte array", e);
        }
    }

    public static Attributes getAttributes(InputStream is) {
        try {
            DicomInputStream dis = new DicomInputStream(is, UID.ExplicitVRLittleEndian);
            try {
                // Reads with no length limit and no stop tag, to the end of the stream.
                return  dis.readDataset(-1,-1);
            } finally {
                dis.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to read DICOM attributes from byte array", e);
        }
    }

    /**
     * Looks up the tag and its VR by keyword, then stores the value according to its runtime type.
     * Only String, Integer and Date are handled; any other type or null leaves attr unchanged and
     * returns false.
     */
    public static boolean setObjectToAttributes(Attributes attr, String tagName, Object value) {
        int tag=ElementDictionary.getStandardElementDictionary().tagForKeyword(tagName);
        VR vr=ElementDictionary.getStandardElementDictionary().vrOf(tag);
        if(value instanceof String) {
            attr.setString(tag, vr, (String)value);
            return true;
        }
        if(value instanceof Integer) {
            attr.setInt(tag,vr,(Integer)value);
            return true;
        }
        if(value instanceof Date) {
            attr.setDate(tag,vr,(Date)value);
            return true;
        }
        return false;
    }

    public static String tag2String(int tag) {
        String name = ElementDictionary.keywordOf(tag, null);
        if(name==null||name.length()==0) {
            // Fallback for tags without a keyword: 0x00091010 becomes "0009,1010".
            name=String.format("%04X,%04X",(tag&0xFFFF0000)>>16,tag&0xFFFF);
        }
        return name;
    }
    public static int string2Tag(String text) {
        int res;
        // Accepts the "GGGG,EEEE" form with upper-case hex, so "0010,0010" gives 0x00100010. Any
        // other text is looked up as a standard keyword.
        if(text.matches("^[0-9A-F]{4},[0-9A-F]{4}$")) {
            String[] parts = text.split(",");
            res=(Integer.parseInt(parts[0],16)<<16)|Integer.parseInt(parts[1],16);
        } else {
            res=ElementDictionary.tagForKeyword(text, null);
        }
        return res;
    }

}
