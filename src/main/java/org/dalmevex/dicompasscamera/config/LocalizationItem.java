package org.dalmevex.dicompasscamera.config;

import lombok.Getter;
import lombok.Setter;
import org.dalmevex.lib.persistence.xml.XMLPersistent;

/**
 * One value of a localization axis, e.g. name "Left" with the abbreviation "L" that goes into
 * the series description.
 */
@Getter
@Setter
public class LocalizationItem implements XMLPersistent {
    /**
     * Both fields stay null until set; neither has a default.
     */
    private String name;
    private String abbr;
}
