/*
 * Robolectric tests of PatientImagesActivity, opened each time from a confirmed PatientActivity in
 * manual mode. confirmPatient sets the camera type first, because confirm acts on it. The tests
 * use the built-in camera, an external camera app writing to a media-store Uri, a local HTTP card
 * server for FlashAir import and deletion, the recorder licence check, cropping and deleting.
 * Captures and imports finish off the main thread, so waitFor polls while running the main looper
 * until a condition holds. Captured files are compared byte for byte with the scene.jpg resource,
 * and saving is checked through the IMAGES table.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.EditText;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.stub.FlashAirCard;
import org.dalmevex.dicompasscamera.stub.HostMediaStore;
import org.dalmevex.dicompasscamera.stub.SceneCamera;
import org.dalmevex.dicompasscamera.util.BitmapUtil;
import org.dalmevex.lib.db.DB;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import fi.iki.elonen.NanoHTTPD;

/**
 * The imaging screen as the patient screen opens it: built-in camera, camera app, FlashAir,
 * recorder licence, crop, delete and save.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientImagesActivityTest {

    private DicompassCamera app;
    private CameraConfig camera;
    /**
     * These are the raw bytes of the scene.jpg resource. Each capture path below must give back
     * this exact content.
     */
    private byte[] scene;

    @Before
    public void setUp() throws Exception {
        app = (DicompassCamera) RuntimeEnvironment.getApplication();
        app.getConfig().get(CategConfig.class).setMode(CategConfig.MODE_MANUAL);
        camera = app.getConfig().get(CameraConfig.class);
        scene = Files.readAllBytes(new File(getClass().getResource("/scene.jpg").toURI()).toPath());
    }

    private PatientActivity confirmPatient(int cameraType) {
        // The camera type has to be set before confirm, because the recorder check runs on the
        // patient screen.
        camera.setCameraType(cameraType);
        PatientActivity patients = Robolectric.buildActivity(PatientActivity.class).setup().get();
        idle();
        ((EditText) patients.findViewById(R.id.patient_id)).setText("IMG1");
        patients.findViewById(R.id.confirm_btn).performClick();
        return patients;
    }

    private PatientImagesActivity openImages(int cameraType) {
        // The started intent carries the patient the images screen needs, so the screen is built
        // from it.
        Intent intent = shadowOf(confirmPatient(cameraType)).getNextStartedActivity();
        PatientImagesActivity activity = Robolectric.buildActivity(PatientImagesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private PatientImagesActivity shootOne() throws Exception {
        final PatientImagesActivity activity = openImages(CameraConfig.TYPE_LOCAL_CAMERA);
        activity.findViewById(R.id.shutter_btn).performClick();
        // The shot finishes on another thread, so the test waits for exactly one captured item.
        waitFor(() -> activity.getCapturedItems().size() == 1);
        activity.findViewById(R.id.done_btn).performClick();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The condition is checked every 20 ms for up to 10 seconds, and the main looper is run each
     * time so that work posted from background threads gets done. The final assertTrue checks once
     * more, so a timeout fails the test instead of passing quietly.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Counts the children of each ActionMenuView found in the tree, without descending into those
     * children. A view that is not a group counts as 0. For example, decor → toolbar → menu view
     * with 2 items gives 2.
     */
    private static int actionItems(View view) {
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getChildCount();
        }
        int items = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            items += actionItems(((ViewGroup) view).getChildAt(i));
        }
        return items;
    }

    private static File fileOf(PatientImagesActivity activity) {
        // The file of the first captured item is returned; callers must have captured at least
        // one.
        return activity.getCapturedItems().get(0).getItem().file;
    }

    @Test
    public void builtInCameraShotIsSavedToTheQueue() throws Exception {
        final PatientImagesActivity activity = shootOne();
        File file = fileOf(activity);
        assertArrayEquals(scene, Files.readAllBytes(file.toPath()));
        // The shot is stored directly in STORAGE_DIR.
        assertEquals(DicompassCamera.STORAGE_DIR, file.getParentFile());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.gallery)).getChildCount());
        // Camera and save show in the action bar although the menu was made with both hidden.
        assertEquals(2, actionItems(activity.getWindow().getDecorView()));

        shadowOf(activity).clickMenuItem(R.id.save_images_btn);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Connection conn = DBConn.getConnection();
        try {
            // The row is found by the file's absolute path. SENT stays null because saving only
            // queues the image and does not send it.
            Map<String, Object> row = DB.select("FILESIZE,SENT").from("IMAGES").where("FILEPATH={}", file.getAbsolutePath()).fetchRow(conn);
            assertEquals(scene.length, row.get("FILESIZE"));
            assertNull(row.get("SENT"));
        } finally {
            DBConn.close(conn);
        }
        // Saving keeps the image file in place.
        assertTrue(file.exists());
    }

    @Test
    public void shutterComesBackWhenTheCameraCannotBeOpened() throws Exception {
        Intent intent = shadowOf(confirmPatient(CameraConfig.TYPE_LOCAL_CAMERA)).getNextStartedActivity();
        ActivityController<PatientImagesActivity> controller = Robolectric.buildActivity(PatientImagesActivity.class, intent).setup();
        idle();
        // another app takes the camera while the screen is in the background
        controller.pause().stop();
        // inUse is a static flag on SceneCamera, so it is reset in finally to keep it from leaking
        // into other tests.
        SceneCamera.inUse = true;
        try {
            controller.start().resume();
            idle();
            View shutter = controller.get().findViewById(R.id.shutter_btn);
            shutter.performClick();
            idle();
            // After the failed open the shutter is visible again, and the second press below can
            // then capture.
            assertEquals(View.VISIBLE, shutter.getVisibility());
            SceneCamera.inUse = false;
            shutter.performClick();
            waitFor(() -> controller.get().getCapturedItems().size() == 1);
        } finally {
            SceneCamera.inUse = false;
        }
    }

    /** Installs a camera app and the media store, and opens the images screen on the camera-app source. */
    private PatientImagesActivity openWithCameraApp() throws Exception {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        // This resolve entry lets the ACTION_IMAGE_CAPTURE intent find the camera app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // HostMediaStore is registered under the media store authority, so the EXTRA_OUTPUT Uri
        // the screen creates can be opened for writing.
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        return openImages(CameraConfig.TYPE_DEFAULT_APP);
    }

    @Test
    public void cameraAppResultIsAdded() throws Exception {
        PatientImagesActivity activity = openWithCameraApp();

        // With the default-app type, the screen starts the camera app as soon as it opens.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scene is written to the output Uri, doing the camera app's part.
        OutputStream out = app.getContentResolver().openOutputStream((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        out.write(scene);
        out.close();
        // The result carries no data, so the screen must read the image from the Uri it supplied.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, activity.getCapturedItems().size());
        assertArrayEquals(scene, Files.readAllBytes(fileOf(activity).toPath()));
    }

    @Test
    public void addPhotoComesBackWhenNoCameraAppIsLeft() throws Exception {
        PatientImagesActivity activity = openWithCameraApp();
        // The camera app request started at open is cancelled first, so no capture is pending.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // the camera app is removed, then the user taps add photo
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        shadowOf(activity).clickMenuItem(R.id.photo_add_btn);
        idle();
        // addPhotoBtn is a private field, so it is read by reflection. Add photo must come back
        // visible when no camera app resolves.
        assertTrue(((MenuItem) ReflectionHelpers.getField(activity, "addPhotoBtn")).isVisible());
    }

    @Test
    public void flashAirImportsOnlyNewImagesAndDeletesThemOnTheCard() throws Exception {
        // A temporary directory acts as the card root, and the server serves files from it.
        File card = Files.createTempDirectory("flashair").toFile();
        File dcim = new File(card, "DCIM/100__TSB");
        dcim.mkdirs();
        // OLD.JPG is already on the card before import starts.
        Files.write(new File(dcim, "OLD.JPG").toPath(), scene);
        FlashAirCard server = new FlashAirCard(0, card);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            camera.setFlashAirIp("127.0.0.1:" + server.getListeningPort());
            camera.setFlashAirDelete(true);
            // with credentials every call carries a Basic authorization header
            camera.setFlashAirUserName("camera");
            camera.setFlashAirPassword("secret");
            final PatientImagesActivity activity = openImages(CameraConfig.TYPE_FLASHAIR);
            // The first press starts importing, and the test waits until the start/stop button is
            // shown again.
            activity.findViewById(R.id.start_stop_btn).performClick();
            waitFor(() -> activity.findViewById(R.id.start_stop_btn).isShown());

            Files.write(new File(dcim, "NEW.JPG").toPath(), scene);
            // Both files appear after import has started, and NOTE.TXT is not a JPEG.
            Files.write(new File(dcim, "NOTE.TXT").toPath(), "x".getBytes());
            activity.findViewById(R.id.start_stop_btn).performClick();
            // Exactly one item is captured: NEW.JPG. OLD.JPG was there before the start and
            // NOTE.TXT is not a JPEG.
            waitFor(() -> activity.getCapturedItems().size() == 1);
            assertArrayEquals(scene, Files.readAllBytes(fileOf(activity).toPath()));
            // Only the imported file is deleted from the card.
            assertFalse(new File(dcim, "NEW.JPG").exists());
            assertTrue(new File(dcim, "OLD.JPG").exists());
            assertTrue(new File(dcim, "NOTE.TXT").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void flashAirDeleteThatTheCardRefusesIsLogged() throws Exception {
        File card = Files.createTempDirectory("flashair").toFile();
        File dcim = new File(card, "DCIM/100__TSB");
        dcim.mkdirs();
        // a write-protected card answers every delete with ERROR
        FlashAirCard server = new FlashAirCard(0, card) {
            @Override
            public Response serve(IHTTPSession session) {
                // The refusal comes as the body text "ERROR" with an HTTP OK status, so the
                // failure has to be detected from the body. Every other request is served
                // normally.
                return "/upload.cgi".equals(session.getUri())
                        ? newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "ERROR") : super.serve(session);
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            camera.setFlashAirIp("127.0.0.1:" + server.getListeningPort());
            camera.setFlashAirDelete(true);
            final PatientImagesActivity activity = openImages(CameraConfig.TYPE_FLASHAIR);
            activity.findViewById(R.id.start_stop_btn).performClick();
            waitFor(() -> activity.findViewById(R.id.start_stop_btn).isShown());

            Files.write(new File(dcim, "NEW.JPG").toPath(), scene);
            activity.findViewById(R.id.start_stop_btn).performClick();
            // The test waits on the log file, because a refused delete is only logged.
            waitFor(() -> new String(Files.readAllBytes(DicompassCamera.LOG_FILE.toPath()), "UTF-8")
                    .contains("Unable to delete file /DCIM/100__TSB/NEW.JPG"));
            // The image is imported even though the card keeps the file.
            assertEquals(1, activity.getCapturedItems().size());
            assertTrue(new File(dcim, "NEW.JPG").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void recorderWithoutLicenceShowsTheLicenceDialog() {
        PatientActivity patients = confirmPatient(CameraConfig.TYPE_DICOMPASS_RECORDER);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without a licence, confirm on the patient screen shows this dialog and opens no images
        // screen.
        assertEquals(patients.getString(R.string.rec_licence_need), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(patients).getNextStartedActivity());
    }

    @Test
    public void recorderControlsStayAfterAStopWithNothingRecording() throws Exception {
        // The intent is taken with the local camera type so it passes the licence check, and the
        // type is switched to the recorder afterwards.
        Intent intent = shadowOf(confirmPatient(CameraConfig.TYPE_LOCAL_CAMERA)).getNextStartedActivity();
        camera.setCameraType(CameraConfig.TYPE_DICOMPASS_RECORDER);
        PatientImagesActivity activity = Robolectric.buildActivity(PatientImagesActivity.class, intent).setup().get();
        idle();
        // Stopping with nothing recording must not hide the controls.
        activity.getCameraVideoSource().stopOperationsInProgress();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shutter_btn).getVisibility());
    }

    private ImageCropActivity openCrop(PatientImagesActivity activity) throws Exception {
        activity.findViewById(R.id.crop_btn).performClick();
        // The crop screen is started for a result, and that request is the intent the crop
        // activity is built from.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, request).setup().get();
        idle();
        return crop;
    }

    @Test
    public void cropMakesTheImageSmaller() throws Exception {
        PatientImagesActivity activity = shootOne();
        final ImageCropActivity crop = openCrop(activity);
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop lines start at 20 % and 80 % of each side: 160x120 becomes 96x72.
        assertArrayEquals(new int[] {96, 72}, BitmapUtil.readImageDimensions(fileOf(activity)));
    }

    @Test
    public void cropOfAnUnreadableImageIsNotReportedAsDone() throws Exception {
        PatientImagesActivity activity = shootOne();
        final ImageCropActivity crop = openCrop(activity);
        // The file is made unreadable after the crop screen has opened, so the crop itself fails.
        Files.write(fileOf(activity).toPath(), "not an image".getBytes()); // the image can no longer be read
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        waitFor(crop::isFinishing);
        // A failed crop finishes with RESULT_CANCELED, not RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    @Test
    public void deleteRemovesTheItemAndItsFile() throws Exception {
        PatientImagesActivity activity = shootOne();
        File file = fileOf(activity);
        activity.findViewById(R.id.delete_btn).performClick();
        // Delete asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.getCapturedItems().isEmpty());
        // Deleting removes the item from the list and its file from storage.
        assertFalse(file.exists());
    }
}
