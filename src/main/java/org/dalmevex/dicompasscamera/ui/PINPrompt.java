/*
 * A PIN dialog that parses the entered text as an int and checks it with the subclass's login
 * synchronously on the UI thread. On success it closes without onCancel; otherwise it shakes the
 * input.
 */
package org.dalmevex.dicompasscamera.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import org.dalmevex.dicompasscamera.R;

public abstract class PINPrompt extends AbstractPrompt {

    public PINPrompt(final Activity activity) {
        super(activity, R.layout.pin_dialog, R.string.login, R.id.login_btn, R.id.cancel_btn);
    }

    @Override
    protected void onPositiveClick(final Activity activity, final Dialog dialog) {
        EditText input = (EditText) dialog.findViewById(R.id.pin_text);
        Integer pin = null;
        // Any parse failure, such as empty text, non-digits or a value beyond int range, leaves
        // pin null, so login is never called and the field shakes.
        try {
            pin = Integer.parseInt(input.getText().toString());
        } catch (Exception ignored) {}
        if (pin != null && login(pin)) {
            successDismiss();
            onSuccessLogin();
        } else {
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.shake);
            input.startAnimation(anim);
        }
    }

    protected abstract void onSuccessLogin();

    protected abstract boolean login(int pin);

}
