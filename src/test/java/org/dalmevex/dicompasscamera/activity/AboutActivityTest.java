/*
 * Stores a licence row with id -1 that the app must not accept, sets a fixed Android ID, then
 * builds the About screen and checks its labels. It then presses activate and polls the main
 * looper until an alert dialog appears, expecting the load error text, and checks that the licence
 * is still absent. The row is written before the activity is built, so the screen starts with it
 * already in the table.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.SQL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * About shows the version and the Android ID but no licence, even with an unsigned one stored, and
 * activating fails because the licence server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsNoLicenceAndActivateFails() throws Exception {
        Connection conn = DBConn.getConnection();
        try {
            // Deleting first makes the insert repeatable: afterwards the one row inserted here is
            // the only row with id -1.
            DB.query("DELETE FROM LICENSES WHERE LICENSE_ID={}", -1).execute(conn);
            DB.insert("LICENSES").set("LICENSE_ID", -1).set("LICENSE_LOADED", SQL.NOW)
                    .set("LICENSE", new ByteArrayInputStream("id=-1\nexpires=2099-12-31\nsignature=00\n".getBytes(StandardCharsets.UTF_8)))
                    .execute(conn);
        } finally {
            // The connection is closed even when a statement throws.
            DBConn.close(conn);
        }
        DicompassCamera app = (DicompassCamera) RuntimeEnvironment.getApplication();
        // A known ID lets the label be compared to a fixed string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNull(app.getLicense());
        assertTrue(app.isDemo());
        assertEquals(DicompassCamera.VERSION, about.versionLbl.getText().toString());
        assertEquals("0123456789abcdef", about.androidId.getText().toString());
        assertEquals(about.getString(R.string.about_none), about.licId.getText().toString());
        assertEquals(about.getString(R.string.about_none), about.licExp.getText().toString());

        about.activateBtn.performClick();
        // Up to 600 polls at 50 ms, about 30 s, each idling the main looper so that work posted to
        // it, such as showing the dialog, gets to run. The loop ends early once a dialog exists.
        for (int i = 0; i < 600 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // If no dialog appeared, error is null and the lookup throws NullPointerException, which
        // fails the test.
        assertEquals(about.getString(R.string.lic_load_error), ((TextView) error.findViewById(R.id.lbl_message)).getText().toString());
        // A failed activation changes neither the app's licence nor the label.
        assertNull(app.getLicense());
        assertEquals(about.getString(R.string.about_none), about.licId.getText().toString());
    }
}
