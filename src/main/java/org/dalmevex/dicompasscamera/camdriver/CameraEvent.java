/*
 * Carries a single camera action to listeners.
 */
package org.dalmevex.dicompasscamera.camdriver;

public class CameraEvent {

	public enum Action {
		SHOOT,
		ZOOM_IN,
		ZOOM_OUT,
		FOCUS,
		FLASH,
		LIGHT,
	}
	
	private Action action;
	
	public CameraEvent(Action action) {
		this.action = action;
	}
	
	public Action getAction() {
		return action;
	}	
}
