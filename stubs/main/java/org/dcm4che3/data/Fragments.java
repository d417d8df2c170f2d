package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: the items of
 * encapsulated pixel data (PS3.5 A.4), each a byte[], a {@link BulkData} or {@link Value#NULL}.
 * Only little endian encodings are written, so bigEndian is not kept.
 */
public class Fragments extends ArrayList<Object> implements Value {
    /**
     * vr and bigEndian are dropped in this stub; dcm4che3's Fragments keeps both.
     */
    public Fragments(VR vr, boolean bigEndian, int initialCapacity) {
        super(initialCapacity);
    }
}
