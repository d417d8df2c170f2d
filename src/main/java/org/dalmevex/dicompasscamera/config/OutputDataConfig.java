/*
 * Holds defaults for encoding and labelling captured images and video as DICOM output; Lombok's
 * @Data generates accessors, equals and hashCode.
 */
package org.dalmevex.dicompasscamera.config;

import lombok.Data;

import org.dalmevex.dicompasscamera.impl.ImageResolution;

@Data
public class OutputDataConfig {
	/**
	 * These are the recognized values for the format field.
	 */
	public static final String FORMAT_JPEG = "JPEG";
	public static final String FORMAT_LE = "Little Endian";
	public static final String SEPARATOR = ";";
	
	/**
	 * Refers to the JPEG constant rather than repeating the literal, so the two stay in step.
	 */
	private String format = FORMAT_JPEG;
	private Integer quality = 95;
	private String modality = "XC";
	private String sopClass = "1.2.840.10008.5.1.4.1.1.77.1.4";
	private String seriesDescription = "Photos";
	private String studyDescriptions = "Photos";
	/**
	 * Stored as the name of an ImageResolution constant rather than as the enum itself.
	 */
	private String resolution = ImageResolution.ORIGINAL.name();
	private Boolean studyDescrSameAsSeries = false;
	private String videoSopClass = "1.2.840.10008.5.1.4.1.1.77.1.4.1";
	private Integer videoBitrate = 2000;
	private Integer videoFramerate = 30;
	private Integer maxFileSize = 500;
	private Integer restartRecordingDelay = 2500;
	private Integer lowSpaceLimit = 100;
	private Boolean recordAudio = false;
	private Integer audioSource = 0;
	private Integer recorderTravellingMode = 2;
	private String additionalTags = "";
}
