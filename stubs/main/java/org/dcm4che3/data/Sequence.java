package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Stand-in for the dcm4che3 class of this name, written for this project: the items of an SQ
 * element. An added item takes the dataset holding the sequence as its parent, whose Specific
 * Character Set it inherits.
 */
public class Sequence extends ArrayList<Attributes> {
    private final Attributes parent;

    Sequence(Attributes parent, int initialCapacity) {
        super(initialCapacity);
        this.parent = parent;
    }

    @Override
    public boolean add(Attributes item) {
        // An item already in another sequence is silently moved in this stub; dcm4che3 throws
        // instead.
        item.parent = parent;
        return super.add(item);
    }
}
