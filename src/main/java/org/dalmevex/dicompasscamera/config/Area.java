/*
 * A region made of rectangles, persisted as a list of rect XML items; a point is inside the region
 * when any of its rectangles holds it.
 */
package org.dalmevex.dicompasscamera.config;

import java.util.LinkedList;

import lombok.Getter;
import lombok.Setter;
import org.dalmevex.lib.persistence.List;
import org.dalmevex.lib.persistence.xml.XMLPersistent;

@Getter
@Setter
public class Area implements XMLPersistent {
    @List(item = "rect", type = "java.util.LinkedList")
    private java.util.List<Rect> rects = new LinkedList<>();

    public boolean contains(float x, float y) {
        for (Rect rect : rects) {
            if (rect.contains(x, y))
                return true;
        }
        // Reached when no rectangle matches, including when the list is empty.
        return false;
    }
}
