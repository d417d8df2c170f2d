/*
 * Holds a DICOM application entity title and port, with defaults.
 */
package org.dalmevex.dicompasscamera.config;

import lombok.Data;

@Data
public class ConnectionConfig {
	private String aeTitle = "CAMERA";
	private Integer port = 10104;
}
