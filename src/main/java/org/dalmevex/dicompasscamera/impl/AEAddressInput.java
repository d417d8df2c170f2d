/*
 * Binds three text fields (AE title, host, port) to a DICOM address. It keeps an optional test
 * button enabled only while all three fields are non-empty. Pressing the button runs a background
 * echo to the typed address and shows a check or warning icon on the button. The constructor does
 * all the wiring and can prefill the fields from an existing address. Subclasses decide how
 * save(AEAddress) persists the parsed value.
 */
package org.dalmevex.dicompasscamera.impl;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.net.DicompassAE;
import org.dalmevex.dicompasscamera.task.DicomEchoTask;
import org.dalmevex.dicompasscamera.ui.DrawableAwesome;

public abstract class AEAddressInput {

    /**
     * These fields are package-visible, so copyFrom can read another instance's text directly.
     */
    final EditText aet;
    final EditText ip;
    final EditText port;

    public AEAddressInput(View v, int aetId, int ipId, int portId, int btnId, AEAddress ae) {
        aet = (EditText) v.findViewById(aetId);
        ip = (EditText) v.findViewById(ipId);
        port = (EditText) v.findViewById(portId);

        final Button btn = (Button) v.findViewById(btnId);

        // All three fields share one watcher. Whichever field changes, it re-checks all three
        // lengths, so the button is enabled only when none is empty.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (btn != null) {
                    btn.setEnabled(AEAddressInput.this.aet.getText().length() > 0 && AEAddressInput.this.ip.getText().length() > 0 && AEAddressInput.this.port.getText().length() > 0);
                }
            }
        };
        aet.addTextChangedListener(watcher);
        ip.addTextChangedListener(watcher);
        port.addTextChangedListener(watcher);

        // The watcher is attached before prefilling. These setText calls therefore fire it, and
        // the button is enabled when the stored address fills all three fields.
        if (ae != null) {
            aet.setText(ae.getAet());
            ip.setText(ae.getHost());
            port.setText(Integer.toString(ae.getPort()));
        }

        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new DicomEchoTask(v.getContext()) {
                        @Override
                        protected Boolean doInBackground(AEAddress... ae) {
                            return DicompassAE.getInstance().echo(ae[0]);
                        }
                        @Override
                        protected void onDone(Boolean res) {
                            final DrawableAwesome icon = new DrawableAwesome(v.getContext());
                            icon.setText(v.getContext().getString(res ? R.string.fa_check : R.string.fa_exclamation_triangle));
                            icon.setTextColor(v.getContext().getResources().getColor(res ? R.color.success_color : R.color.error_color));
                            btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                        }
                    }.execute(new AEAddress(aet.getText().toString(), ip.getText().toString(), parseInt(port.getText().toString(), -1)));
                }
            });
        }
    }

    private int parseInt(String v, int def) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void save() {
        // Any port that fails to parse is stored as 104; the test button echoes to port -1 instead,
        // which fails.
        save(new AEAddress(aet.getText().toString(), ip.getText().toString(), parseInt(port.getText().toString(), 104)));
    }

    protected abstract void save(AEAddress ae);

    /**
     * Copies the raw text, so the source's port string is taken as it is, without parsing. Each
     * setText fires this instance's watcher and updates its button.
     */
    public void copyFrom(AEAddressInput ae) {
        aet.setText(ae.aet.getText());
        ip.setText(ae.ip.getText());
        port.setText(ae.port.getText());
    }
}
