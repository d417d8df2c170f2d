/*
 * Shows a dialog built from a layout and title as soon as it is constructed. A positive click is
 * sent to the subclass's onPositiveClick, and a negative click just dismisses the dialog. Any
 * dismissal not preceded by successDismiss calls onCancel, so subclasses call successDismiss to
 * close the dialog without signalling cancellation.
 */
package org.dalmevex.dicompasscamera.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import org.dalmevex.dicompasscamera.R;

public abstract class AbstractPrompt {

    private final Dialog dialog;

    private boolean successDismiss = false;

    public AbstractPrompt(final Activity activity, int view, int title, int positiveBtn, int negativeBtn) {
        dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setTitle(title);
        dialog.show();
        // Buttons are looked up by these fixed IDs, so every layout passed in must contain both
        // login_btn and cancel_btn.
        Button positive = (Button) dialog.findViewById(R.id.login_btn);
        Button negative = (Button) dialog.findViewById(R.id.cancel_btn);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveClick(activity, dialog);
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This also fires for back-button or outside-touch dismissal, which therefore
                // counts as a cancel.
                if (!successDismiss) {
                    onCancel();
                }
            }
        });
    }

    protected void successDismiss() {
        // The flag is set before dismiss so that the dismiss listener sees it and skips onCancel.
        this.successDismiss = true;
        dialog.dismiss();
    }

    protected void onCancel() {

    }

    protected abstract void onPositiveClick(Activity activity, Dialog dialog);

}
