/*
 * Callback that receives each camera event a driver fires.
 */
package org.dalmevex.dicompasscamera.camdriver;

public interface CameraEventListener {
	void cameraEventOcured(CameraEvent event);
}
