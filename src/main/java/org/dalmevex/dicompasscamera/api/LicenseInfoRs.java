/*
 * Response body carrying device id, license details, app name and version.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class LicenseInfoRs {
	private String androidId;
	private String licenseId;
	private String expiration;
	private String appName;
	private String version;
}
