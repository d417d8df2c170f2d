/*
 * Parses free-text lines of extra DICOM tags into an Attributes set, one "TAG;VR;value" entry per
 * line, and logs and skips any line that does not fit.
 */
package org.dalmevex.dicompasscamera.dicom;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdditionTagsLoader {
	private static final Logger log=LoggerFactory.getLogger(AdditionTagsLoader.class);
	public static Attributes loadTags(String tags) {
		Attributes res = new Attributes();
		// Declared as ISO_IR 192 so values may hold non-ASCII text.
		res.setSpecificCharacterSet("ISO_IR 192");
		if( (tags != null) && !tags.trim().isEmpty() ) {
			for (String line:tags.split("\n")) {
				String parts[] = line.split(";", 3);
				// Example: "00100010;PN;A^B" gives tag 0x00100010, VR PN and value "A^B". The
				// split limit of 3 keeps any further semicolons inside the value. Hex digits must
				// be upper case.
				if( (parts.length == 3 ) && parts[0].matches("^[0-9A-F]{8}$") && parts[1].matches("^[A-Z]{2}$")) {
					try {
						// The tag is parsed as a long and cast, so tags above 7FFFFFFF still fit
						// the int. An unknown VR name makes valueOf throw, and that line is
						// skipped.
						res.setString((int) Long.parseLong(parts[0],16), VR.valueOf(parts[1]), parts[2]);
					} catch (IllegalArgumentException e) {
						log.warn("Unable to parse additional tag: "+line);
					}
				} else {
					log.warn("Unable to parse additional tag: "+line);
				}
			}
		}
		return res;
	}

}
