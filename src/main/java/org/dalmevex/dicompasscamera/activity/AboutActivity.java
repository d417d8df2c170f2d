package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.impl.RetrieveLicense;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.dalmevex.license.License;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Shows the version, this device's Android ID and the loaded licence, and activates a licence for
 * this device from the licence server.
 */
@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

    @InjectView(R.id.version_lbl)
    TextView versionLbl;

    @InjectView(R.id.android_id)
    TextView androidId;

    @InjectView(R.id.lic_id)
    TextView licId;

    @InjectView(R.id.lic_exp)
    TextView licExp;

    @InjectView(R.id.activate_btn)
    Button activateBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        versionLbl.setText(DicompassCamera.VERSION);
        final String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId.setText(id);
        showLicense();

        activateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RetrieveLicense(AboutActivity.this, false) {
                    @Override
                    protected void onDone(Boolean res) {
                        super.onDone(res);
                        if (Boolean.TRUE.equals(res)) {
                            showLicense();
                            UIUtils.toast(AboutActivity.this, R.string.lic_loaded);
                        } else {
                            UIUtils.error(AboutActivity.this, R.string.lic_load_error);
                        }
                    }
                }.execute(id);
            }
        });
    }

    private void showLicense() {
        License lic = ((DicompassCamera) getApplication()).getLicense();
        String id = lic != null ? lic.getString("id") : null;
        String expires = lic != null ? lic.getString("expires") : null;
        licId.setText(id != null ? id : getString(R.string.about_none));
        licExp.setText(expires != null ? expires : getString(R.string.about_none));
    }
}
