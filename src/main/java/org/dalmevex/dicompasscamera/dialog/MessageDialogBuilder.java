/*
 * Builds a non-cancelable AlertDialog whose body is an inflated message layout with an optional
 * icon and a text label. The constructor inflates and installs this view once. The setters then
 * edit views inside it and return the builder, so calls can be chained before create or show.
 */
package org.dalmevex.dicompasscamera.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.ui.TextAwesome;

public class MessageDialogBuilder extends AlertDialog.Builder {
	/**
	 * Inflated message layout; every setter looks up its child view in it.
	 */
	private View content;

	public MessageDialogBuilder(Context ctx) {
		super(ctx);
		content=View.inflate(ctx, R.layout.dlg_message, null);
		setView(content);
		// With cancel disabled, back presses and outside touches do not close the dialog, so a
		// caller normally adds a button such as addOKButton.
		setCancelable(false);
	}
	public MessageDialogBuilder addOKButton() {
		setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return this;
	}

	public MessageDialogBuilder setSymbol(int symbol) {
		TextAwesome icon = (TextAwesome)content.findViewById(R.id.dlg_icon);
		icon.setText(symbol);
		// The icon is made visible only here, so a dialog built without setSymbol keeps whatever
		// visibility the layout gives the icon.
		icon.setVisibility(View.VISIBLE);
		return this;
	}
	public MessageDialogBuilder setText(String text) {
		TextView textView = (TextView)content.findViewById(R.id.lbl_message);
		textView.setText(text);
		return this;
	}
	/**
	 * Same as the String overload, but takes a string resource ID.
	 */
	public MessageDialogBuilder setText(int textRes) {
		TextView textView = (TextView)content.findViewById(R.id.lbl_message);
		textView.setText(textRes);
		return this;
	}
	
}
