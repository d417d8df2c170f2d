/*
 * A base class for settings tabs, each of which implements save to copy its widgets into the
 * shared Config. Two helpers are shared by subclasses: integer parsing with a fallback value, and
 * a key listener that turns a key combination into hotkey text.
 */
package org.dalmevex.dicompasscamera.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.dalmevex.dicompasscamera.config.Config;

public abstract class SettingFragment extends TabFragment {

    public abstract void save(Config config);

    /**
     * Any parse failure, including an empty string, returns the fallback; for example, "42" gives
     * 42 and "" gives defaultValue.
     */
    protected int parseInt(String s, int defaultValue) {
        int result = defaultValue;
        try {
            result = Integer.parseInt(s);
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    // Turns a key press into a text like "CTRL SHIFT A"; only letter keys are accepted
    protected void initHotkeyEditor(final EditText editor) {
        editor.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent e) {
                // Returning false leaves the back key to its normal handling.
                if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return false;
                } else {
                    String stroke = "";
                    if (e.isCtrlPressed()) {
                        stroke += "CTRL ";
                    }
                    if (e.isShiftPressed()) {
                        stroke += "SHIFT ";
                    }
                    if (e.isAltPressed()) {
                        stroke += "ALT ";
                    }
                    // getUnicodeChar(0) ignores the modifier state, so Ctrl+Shift+a yields "CTRL
                    // SHIFT A". A non-letter key is still consumed but leaves the text unchanged.
                    char character = (char) e.getUnicodeChar(0);
                    character = Character.toUpperCase(character);
                    stroke += character;
                    if (Character.isLetter(character))
                        editor.setText(stroke);
                    return true;
                }
            }
        });
    }
}
