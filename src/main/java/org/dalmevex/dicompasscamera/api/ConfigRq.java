/*
 * Request body naming a configuration class by its simple name.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class ConfigRq{
	private String config;
}
