/*
 * Response body listing the master name and each configured device's name and IP.
 */
package org.dalmevex.dicompasscamera.api;

import java.util.List;

import lombok.Data;

@Data
public class ListDevicesRs {
	private List<Device> devices;
	private String masterName;

	@Data
	public static class Device {
		private String name;
		private String ip;
	}
}
