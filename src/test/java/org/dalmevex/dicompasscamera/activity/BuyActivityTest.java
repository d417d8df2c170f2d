/*
 * Drives BuyActivity under Robolectric: it checks the lic1y option, presses buy, and expects the
 * newest alert dialog to show the unpaid message.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import org.dalmevex.dicompasscamera.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Buying a licence: the billing stand-in answers unpaid and the screen says so.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest {

    @Test
    public void purchaseIsUnpaid() {
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        buy.lic1y.setChecked(true);
        buy.buyBtn.performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The text is read from the dialog's lbl_message view, so the dialog's layout must contain
        // that id; if it does not, getText() fails with a NullPointerException instead of an
        // assertion failure.
        assertEquals(buy.getString(R.string.buy_unpaid), ((TextView) error.findViewById(R.id.lbl_message)).getText().toString());
    }
}
