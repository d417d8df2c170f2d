/*
 * Plain settings bean for the capture device, remote control and FlashAir transfer; Lombok's @Data
 * supplies the accessors, and Config stores it as JSON.
 */
package org.dalmevex.dicompasscamera.config;

import lombok.Data;

@Data
public class CameraConfig{
	public static final int DRIVER_DEFAULT = 0;
	public static final int DRIVER_SAMSUNG_NX = 1;
	public static final int DRIVER_SAMSUNG_GALAXY_S4_ZOOM = 2;
	public static final int DRIVER_NIKON_COOLPIX_S810c = 3;
	
	public static final int TYPE_DEFAULT_APP = 0;
	public static final int TYPE_LOCAL_CAMERA = 1;
	public static final int TYPE_DICOMPASS_RECORDER = 2;
	public static final int TYPE_FLASHAIR = 3;
	
	public static final int FLASH_AUTO = 0;
	public static final int FLASH_OFF = 1;
	public static final int FLASH_TORCH = 2;
	
	public static final int EFFECT_NONE = 0;
	public static final int EFFECT_GRAYSCALE = 1;
	
	/**
	 * cameraType takes a TYPE_ constant, cameraDriver a DRIVER_ one, flashMode a FLASH_ one and
	 * effect an EFFECT_ one; the defaults are the local camera, default driver, automatic flash
	 * and no effect.
	 */
	private int cameraType = TYPE_LOCAL_CAMERA;
	private int cameraDriver = DRIVER_DEFAULT;
	private Integer cameraId = 0;
	private int flashMode = FLASH_AUTO;
	private boolean mute = false;
	private int effect = EFFECT_NONE;
	private String shutterHotkey = "";
	private String recordHotkey = "";
	private boolean remoteControlEnabled = true;
	/**
	 * Remote snapshot and video actions default to buttons 0 and 1.
	 */
	private int remoteControlSnapshotButton = 0;
	private int remoteControlVideoButton = 1;
	private int remoteControlQueryInterval = 100;
	private int remoteControlPortNumber = 0;
	private String flashAirIp = "";
	private String flashAirDir = "/DCIM";
	private String flashAirUserName = "";
	private String flashAirPassword = "";
	private Boolean flashAirDelete = false;
}
