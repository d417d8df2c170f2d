package org.dalmevex.dicompasscamera.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.dialog.MessageDialogBuilder;

/**
 * Small helpers shared by the screens: toasts, error dialogs, spinners and view geometry.
 */
public class UIUtils {

	public static void toast(Context context, int stringRes) {
		Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the message in a dialog with a warning symbol that the user closes with OK. The context
	 * must be an activity.
	 */
	public static void error(Context context, int stringRes) {
		new MessageDialogBuilder(context).setText(stringRes).setSymbol(R.string.fa_exclamation_triangle).addOKButton().show();
	}

	/**
	 * Shows the dependent view only while the box is checked.
	 */
	public static void hideCheckBox(CheckBox box, final View dependent) {
		// Replaces any earlier listener. The view's visibility changes only on the next check
		// change, not for the current state.
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				dependent.setVisibility(checked ? View.VISIBLE : View.GONE);
			}
		});
	}

	public static void setBasicSpinner(Spinner spinner, Context context, int arrayRes) {
		// The array's strings become the items in order, so a spinner position is an index into
		// the array.
		setBasicSpinner(spinner, context, context.getResources().getStringArray(arrayRes));
	}

	public static void setBasicSpinner(Spinner spinner, Context context, String[] values) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	public static void setMargins(View view, int left, int top, int right, int bottom) {
		((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
	}
}
