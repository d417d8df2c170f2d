/*
 * Saves one capture as an IMAGES row through SendServiceTest's helpers, opens QueueActivity and
 * finds that row in its list adapter by primary key. It then clicks the row's delete button and
 * confirms the dialog. After the main looper idles, it checks three things: the JPEG is gone from
 * disk, no IMAGES row has that key, and the adapter no longer lists it.
 */
package org.dalmevex.dicompasscamera.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;

import java.io.File;
import java.sql.Connection;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.activity.QueueActivity;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.dalmevex.lib.db.DB;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The queue screen lists the saved captures and deletes one after confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    /**
     * A linear scan that compares each item's getPk with pk and returns -1 when nothing matches,
     * so callers test ">= 0" or "< 0". Each item is cast to QueueItem, so any other item type in
     * the adapter makes the scan throw.
     */
    private static int position(ListAdapter adapter, int pk) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (((QueueItem) adapter.getItem(i)).getPk() == pk)
                return i;
        return -1;
    }

    @Test
    public void deletingQueueItemRemovesRowAndFile() throws Exception {
        DicompassCamera app = (DicompassCamera) RuntimeEnvironment.getApplication();
        File file = SendServiceTest.capture();
        int pk = SendServiceTest.save(app, SendServiceTest.patient("Queue^Quido"),
                new Study(UIDGenerator.getInstance().generate()), file);
        QueueActivity activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        ListAdapter adapter = activity.getListAdapter();
        int position = position(adapter, pk);
        assertTrue(position >= 0);

        // getView builds a fresh row for the position with no recycled view; the click opens the
        // confirmation dialog, which the next two lines find and accept.
        adapter.getView(position, null, activity.getListView()).findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive click posted to the main looper, so the file, row and list
        // checks see the deletion finished.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        Connection conn = DBConn.getConnection();
        try {
            assertNull(DB.select("IMAGE_PK").from("IMAGES").where("IMAGE_PK={}", pk).fetchSingle(conn));
        } finally {
            DBConn.close(conn);
        }
        // Asks the activity for its adapter again rather than reusing the old reference, so the
        // check covers the list as the activity shows it after the delete.
        assertTrue(position(activity.getListAdapter(), pk) < 0);
    }
}
