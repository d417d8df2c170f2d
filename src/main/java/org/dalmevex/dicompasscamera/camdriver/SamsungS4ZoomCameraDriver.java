/*
 * Handles the zoom keys itself and remembers which one is held, so a group of extra key codes can
 * repeat that zoom direction; all other keys go to the default handling.
 */
package org.dalmevex.dicompasscamera.camdriver;

import android.app.Activity;
import android.view.KeyEvent;

public class SamsungS4ZoomCameraDriver extends DefaultCameraDriver {
	
	public enum Zoom {IN,OUT};
	
	/**
	 * Null when no zoom key is held; set on a zoom key-down and cleared on its key-up.
	 */
	private Zoom zoom = null;

	@Override
	public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ZOOM_IN:
				zoom = Zoom.IN;
				fireCameraEvent(new CameraEvent(CameraEvent.Action.ZOOM_IN));
				return true;
			case KeyEvent.KEYCODE_ZOOM_OUT:
				zoom = Zoom.OUT;
				fireCameraEvent(new CameraEvent(CameraEvent.Action.ZOOM_OUT));
				return true;
			case 256:
			case 260:
			case 261:
			case 262:
				// repeat the direction of the zoom key currently held
				if (zoom != null) {
					switch (zoom) {
					case IN:
						fireCameraEvent(new CameraEvent(CameraEvent.Action.ZOOM_IN));
						break;
					case OUT:
						fireCameraEvent(new CameraEvent(CameraEvent.Action.ZOOM_OUT));
						break;
					}
				}
				// These codes are consumed even when no zoom key is held, so they never reach the
				// default handling.
				return true;
			}
		}
		
		return super.onKeyDown(activity, keyCode, event);
	}

	@Override
	public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
				// Releasing either zoom key stops the repeating, no matter which one was pressed.
				zoom = null;
				return true;
			case 256:
			case 260:
			case 261:
			case 262:
				return true;
			}
		}
		
		return super.onKeyUp(activity, keyCode, event);
	}

}
