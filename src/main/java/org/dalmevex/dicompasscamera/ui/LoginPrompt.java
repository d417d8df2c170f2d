/*
 * A login dialog that reads a username and password and checks them with the subclass's login on a
 * background task, showing the default wait dialog meanwhile. On success it closes without
 * triggering onCancel and reports the username. On failure both fields shake and the dialog stays
 * open.
 */
package org.dalmevex.dicompasscamera.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.task.DefaultTask;

public abstract class LoginPrompt extends AbstractPrompt {

    public LoginPrompt(final Activity activity) {
        super(activity, R.layout.login_dialog, R.string.login, R.id.login_btn, R.id.cancel_btn);
    }

    @Override
    protected void onPositiveClick(final Activity activity, Dialog dialog) {
        final EditText usernameEdit = (EditText) dialog.findViewById(R.id.username);
        final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password);
        // Each positive click starts a new task. The credentials travel as one String[] element,
        // with params[0][0] as the username and params[0][1] as the password.
        new DefaultTask<String[], Void, Boolean>(activity) {
            @Override
            protected Boolean doInBackground(String[]... params) {
                return login(params[0][0], params[0][1]);
            }

            @Override
            protected void onDone(Boolean result) {
                if (result) {
                    successDismiss();
                    // The username is reread from the field when the task finishes, not taken from
                    // the value sent to login, so edits made while the task ran would be reported.
                    onSuccessLogin(usernameEdit.getText().toString());
                } else {
                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.shake);
                    passwordEdit.startAnimation(anim);
                    usernameEdit.startAnimation(anim);
                }
            }
        }.execute(new String[][] {{ usernameEdit.getText().toString(), passwordEdit.getText().toString() }});
    }

    protected abstract void onSuccessLogin(String username);

    protected abstract boolean login(String username, String password);

}
