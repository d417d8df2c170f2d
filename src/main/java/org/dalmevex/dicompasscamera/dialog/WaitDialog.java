/*
 * Shows a titleless, non-cancelable dialog from the wait layout that switches between an
 * indeterminate spinner and a determinate percentage bar. setProgress drives the switch: null
 * means indeterminate, while a number shows the determinate bar at that value and appends it to
 * the wait label.
 */
package org.dalmevex.dicompasscamera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.dalmevex.dicompasscamera.R;

public class WaitDialog extends Dialog {
	/**
	 * Starts true and changes only through setProgress.
	 */
	private boolean indeterminate=true;
	public WaitDialog(Context ctx) {
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(R.layout.dlg_wait);
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}
	/**
	 * Example: setProgress(40) hides the spinner, shows the determinate bar at 40 and sets the
	 * label to the wait text plus " (40%)". setProgress(null) restores the plain text and the
	 * spinner. Each view is null-checked, so a layout missing one of them still works.
	 */
	public void setProgress(Integer progress) {
		indeterminate=(progress==null);
		ProgressBar indet = (ProgressBar) findViewById(R.id.progressBar);
		ProgressBar det = (ProgressBar) findViewById(R.id.progressBarDet);

		TextView textView = (TextView)findViewById(R.id.lbl_wait);
		if(textView != null) {
			if (indeterminate||(progress == null)) {
				textView.setText(R.string.please_wait);
			}else {
				textView.setText(getContext().getText(R.string.please_wait) + " (" + progress + "%)");
			}
		}
		if(indet != null) {
			indet.setVisibility(indeterminate ? View.VISIBLE : View.GONE);
		}
		if(det != null) {
			det.setVisibility(indeterminate ? View.GONE : View.VISIBLE);
			if(progress != null) {
				det.setProgress(progress);
			}
		}
	}
}
