/*
 * Adds a flash action on one extra key code and otherwise uses the default key handling.
 */
package org.dalmevex.dicompasscamera.camdriver;

import android.app.Activity;
import android.view.KeyEvent;

public class SamsungNXCameraDriver extends DefaultCameraDriver {
	
	@Override
	public boolean isOpticZoomSoftwareAware() {
		return false;
	}

	@Override
	public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// This code is checked before the superclass and fires on every key-down, with no
			// once-per-press guard.
			case 250:
				fireCameraEvent(new CameraEvent(CameraEvent.Action.FLASH));
				return true;
			}
		}
		
		return super.onKeyDown(activity, keyCode, event);
	}

}
