package org.dalmevex.dicompasscamera.util;

import android.view.KeyEvent;

/**
 * Matches key events against hotkeys written by SettingFragment.initHotkeyEditor, e.g. "CTRL SHIFT A".
 */
public class KeystrokeUtils {

	public static boolean keystrokeMatch(KeyEvent event, String hotkey) {
		// Built the same way as the editor builds the hotkey text.
		String stroke = "";
		if (event.isCtrlPressed())
			stroke += "CTRL ";
		if (event.isShiftPressed())
			stroke += "SHIFT ";
		if (event.isAltPressed())
			stroke += "ALT ";
		// Meta state 0 gives the key's unmodified character, so Shift+a still yields 'a', which is
		// upper-cased to match "SHIFT A".
		stroke += Character.toUpperCase((char) event.getUnicodeChar(0));
		return stroke.equals(hotkey);
	}
}
