/*
 * Categorisation settings whose mode falls back to the deprecated enabled flag when unset.
 */
package org.dalmevex.dicompasscamera.config;

import lombok.Data;

import org.dalmevex.lib.persistence.xml.XMLPersistent;

@Data
public class CategConfig implements XMLPersistent {

	public final static int MODE_MANUAL = 0;
	public final static int MODE_WIZARD = 1;
	public final static int MODE_TAGS = 2;
	
	@Deprecated
	private Boolean enabled;
	private Integer mode;
	private String pathologies = "Melanoma\nMole\nOpen Wound\nRash";
	private String bodyParts = "*";
	
	public int getMode() {
		// With mode null, enabled false gives MODE_MANUAL while true or null gives MODE_WIZARD.
		return mode!=null ? mode : (Boolean.FALSE.equals(enabled) ? MODE_MANUAL : MODE_WIZARD);
	}
}
