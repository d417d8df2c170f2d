/*
 * Maps hardware keys to camera events: a configured shutter hotkey or the camera key shoots, the
 * focus key focuses, and the zoom keys zoom. Flags set on key-down and cleared on key-up make
 * shoot and focus fire once per press, so both key-down and key-up events must be routed here.
 */
package org.dalmevex.dicompasscamera.camdriver;

import android.app.Activity;
import android.view.KeyEvent;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.util.KeystrokeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCameraDriver extends AbstractCameraDriver {
	
	private static final Logger log = LoggerFactory.getLogger(DefaultCameraDriver.class);
	
	/**
	 * Each flag stays true while its key is held, so auto-repeated key-down events fire nothing.
	 */
	private boolean focussing = false;
	private boolean shooting = false;
	
	@Override
	public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
		DicompassCamera dc =(DicompassCamera)activity.getApplication(); 
		CameraConfig camConfig = dc.getConfig().get(CameraConfig.class);

		// The hotkey is tested before the action check, so it wins even if it shares a code with
		// one of the keys below.
		if (camConfig.getShutterHotkey() != null && !camConfig.getShutterHotkey().isEmpty()
				&& KeystrokeUtils.keystrokeMatch(event, camConfig.getShutterHotkey())) {
			if (!shooting) {
				shooting = true;
				fireCameraEvent(new CameraEvent(CameraEvent.Action.SHOOT));
			}
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				if (!shooting) {
					shooting = true;
					fireCameraEvent(new CameraEvent(CameraEvent.Action.SHOOT));
				}
				return true;
			case KeyEvent.KEYCODE_FOCUS:
				if (!focussing) {
					focussing = true;
					fireCameraEvent(new CameraEvent(CameraEvent.Action.FOCUS));
				}
				return true;
			case KeyEvent.KEYCODE_ZOOM_IN:
				// Zoom has no once-per-press guard, so each repeated key-down fires another step.
				fireCameraEvent(new CameraEvent(CameraEvent.Action.ZOOM_IN));
				return true;
			case KeyEvent.KEYCODE_ZOOM_OUT:
				fireCameraEvent(new CameraEvent(CameraEvent.Action.ZOOM_OUT));
				return true;
			default:
				// Unhandled keys fall through to return false so the caller can handle them.
				log.info("Uncaptured key code: " + keyCode);
			}
		}
		
		return false;
	}

	@Override
	public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
		DicompassCamera dc =(DicompassCamera)activity.getApplication(); 
		CameraConfig camConfig = dc.getConfig().get(CameraConfig.class);

		// Matching the same hotkey on key-up releases the shooting flag; without this step the
		// hotkey would shoot only once.
		if (camConfig.getShutterHotkey() != null && !camConfig.getShutterHotkey().isEmpty()
				&& KeystrokeUtils.keystrokeMatch(event, camConfig.getShutterHotkey())) {
			shooting = false;
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				shooting = false;
				return true;
			case KeyEvent.KEYCODE_FOCUS:
				focussing = false;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isOpticZoomSoftwareAware() {
		return true;
	}

}
