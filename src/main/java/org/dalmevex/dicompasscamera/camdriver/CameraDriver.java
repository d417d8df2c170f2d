/*
 * Contract for drivers that turn hardware key presses into camera events.
 */
package org.dalmevex.dicompasscamera.camdriver;

import android.app.Activity;
import android.view.KeyEvent;

public interface CameraDriver extends CameraEventSource {

	boolean onKeyDown(Activity activity, int keyCode, KeyEvent event);
	boolean onKeyUp(Activity activity, int keyCode, KeyEvent event);
	
	boolean isOpticZoomSoftwareAware();
}
