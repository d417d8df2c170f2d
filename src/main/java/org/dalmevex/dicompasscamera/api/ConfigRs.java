/*
 * Response echoing the requested configuration name with its contents.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class ConfigRs {

	private String config;
	private Object data;
}
