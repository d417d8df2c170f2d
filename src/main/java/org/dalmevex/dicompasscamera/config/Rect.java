package org.dalmevex.dicompasscamera.config;

import lombok.Getter;
import lombok.Setter;
import org.dalmevex.lib.persistence.xml.XMLPersistent;

/**
 * A box in the pixels of the 500x1300 body figure, (x1,y1) top left and (x2,y2) bottom right.
 */
@Getter
@Setter
public class Rect implements XMLPersistent {
    private Integer x1;
    private Integer y1;
    private Integer x2;
    private Integer y2;

    /**
     * Edges included.
     */
    public boolean contains(float x, float y) {
        // Assumes x1 <= x2 and y1 <= y2; a box with swapped corners contains no point.
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }
}
