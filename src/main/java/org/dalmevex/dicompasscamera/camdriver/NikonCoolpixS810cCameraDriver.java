/*
 * Uses default key handling but reports optical zoom as not software-aware.
 */
package org.dalmevex.dicompasscamera.camdriver;

public class NikonCoolpixS810cCameraDriver extends DefaultCameraDriver {

	@Override
	public boolean isOpticZoomSoftwareAware() {
		return false;
	}
}
