/*
 * Wraps one recorder action for listeners: image capture, video start, or video stop.
 */
package org.dalmevex.dicompasscamera.recorder;

public class RecorderEvent {

	private Action action;

	public RecorderEvent(Action action) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	public enum Action {
		IMAGE,
		VIDEO,
		VIDEO_STOP
	}

}
