/*
 * Response body carrying the UI language and fullscreen setting for clients.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class PublicConfigRs {
	private String lang;
	private Boolean fullscreen;
}
