/*
 * Registration point for listeners of a driver's camera events.
 */
package org.dalmevex.dicompasscamera.camdriver;

public interface CameraEventSource {

	public void addCameraEventListener(CameraEventListener listener);
	public void removeCameraEventListener(CameraEventListener listener);
	
}
