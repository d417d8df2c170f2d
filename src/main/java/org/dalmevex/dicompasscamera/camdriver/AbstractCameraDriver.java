/*
 * Holds the listener list shared by camera drivers and delivers each fired event to every
 * registered listener.
 */
package org.dalmevex.dicompasscamera.camdriver;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCameraDriver implements CameraDriver {

	private List<CameraEventListener> listeners;
	
	public AbstractCameraDriver() {
		listeners = new ArrayList<CameraEventListener>();
	}
	
	@Override
	public void addCameraEventListener(CameraEventListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	@Override
	public void removeCameraEventListener(CameraEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	protected void fireCameraEvent(CameraEvent event) {
		CameraEventListener[] l;
		
		synchronized (listeners) {
			// Copies the list under the lock and notifies outside it, so a listener can add or
			// remove listeners during delivery without blocking registration.
			l = listeners.toArray(new CameraEventListener[listeners.size()]);
		}
		
		for (CameraEventListener listener : l) {
			listener.cameraEventOcured(event);
		}
	}
}
