/*
 * Robolectric tests of HomeActivity and of the application start-up behind it. One test checks the
 * state shown at launch: the DICOM server service is started, the app is in demo mode, the icon
 * glyph is present and the sending progress reacts to broadcasts. Another walks a whole
 * examination through PatientActivity and PatientImagesActivity and then expects SendService to be
 * started. Each result is passed back up the chain by hand with receiveResult. The last test
 * checks that a console result carrying RESTART relaunches the home screen as a new task.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.impl.Console;
import org.dalmevex.dicompasscamera.impl.DICOMServerService;
import org.dalmevex.dicompasscamera.impl.SendService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startsTheAppAndShowsItsState() {
        DicompassCamera app = (DicompassCamera) RuntimeEnvironment.getApplication();
        // Starting the application alone, before any activity exists, starts the DICOM server
        // service.
        assertEquals(DICOMServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(app.isDemo());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The start button's camera glyph comes from the FontAwesome asset.
        Paint paint = home.startBtn.getPaint();
        // hasGlyph checks that the button's typeface really contains this icon character.
        assertTrue(paint.hasGlyph(home.getString(R.string.fa_camera)));
        assertEquals(View.GONE, home.flashMemoryStats.getVisibility());

        // The patient name arrives in the SENDING_PATIENT broadcast, and sendStatusChanged then
        // switches the progress on or off.
        home.sendBroadcast(new Intent("org.dalmevex.dicompasscamera.intent.action.SENDING_PATIENT")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(SendService.PATIENT, "Doe^John"));
        SendService.sendStatusChanged(app, true);
        // The broadcasts are delivered on the main looper, so the looper must be run before the
        // views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The name is shown exactly as received, carets included.
        assertEquals("Sending Doe^John", home.info.getText().toString());
        assertEquals(View.VISIBLE, home.sendingPg.getVisibility());
        SendService.sendStatusChanged(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        // When sending stops, the info line is emptied.
        assertEquals("", home.info.getText().toString());

        home.startBtn.performClick();
        assertEquals(PatientActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_queue);
        assertEquals(QueueActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedExaminationStartsSending() throws Exception {
        DicompassCamera app = (DicompassCamera) RuntimeEnvironment.getApplication();
        // Manual mode sends the patient screen straight to imaging, with no categorisation step.
        app.getConfig().get(CategConfig.class).setMode(CategConfig.MODE_MANUAL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.startBtn.performClick();
        Intent patientRequest = shadowOf(home).getNextStartedActivityForResult().intent;
        PatientActivity patients = Robolectric.buildActivity(PatientActivity.class, patientRequest).setup().get();
        ((EditText) patients.findViewById(R.id.patient_id)).setText("HOME1");
        patients.findViewById(R.id.confirm_btn).performClick();
        Intent imagesRequest = shadowOf(patients).getNextStartedActivityForResult().intent;
        PatientImagesActivity images = Robolectric.buildActivity(PatientImagesActivity.class, imagesRequest).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        images.findViewById(R.id.shutter_btn).performClick();
        // The capture completes on another thread, so the test polls until an item appears.
        PatientImagesActivityTest.waitFor(() -> !images.getCapturedItems().isEmpty());
        images.findViewById(R.id.done_btn).performClick();
        shadowOf(images).clickMenuItem(R.id.save_images_btn);
        PatientImagesActivityTest.waitFor(images::isFinishing);
        // Each screen's result is handed to its caller in turn, images to patients and then
        // patients to home. Home receives null data and reacts only to the result code.
        shadowOf(patients).receiveResult(imagesRequest, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        shadowOf(home).receiveResult(patientRequest, shadowOf(patients).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();

        // The loop drains the started services until SendService appears or the queue is empty.
        // This is needed because DICOMServerService, started at app launch, is also in that queue.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !SendService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
    }

    @Test
    public void consoleExitRestartsTheApp() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        shadowOf(home).clickMenuItem(R.id.action_console);
        Intent console = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ConsoleActivity.class.getName(), console.getComponent().getClassName());

        // A console result with RESTART = true makes home start itself again.
        shadowOf(home).receiveResult(console, android.app.Activity.RESULT_OK, new Intent().putExtra(Console.RESTART, true));
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK shows that the old task is cleared rather than a copy being
        // stacked on top of it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
