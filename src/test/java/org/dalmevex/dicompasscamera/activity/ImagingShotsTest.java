package org.dalmevex.dicompasscamera.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.stub.FlashAirCard;
import org.dalmevex.dicompasscamera.stub.SceneCamera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SceneCamera.class)
public class ImagingShotsTest {
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void waitFor(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.call() && System.currentTimeMillis() < end) { Thread.sleep(20); idle(); }
        System.out.println("WAIT " + c.call());
    }
    static void save(Activity activity, String path) throws Exception {
        idle(); Thread.sleep(700); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
    static void dump(Activity a, String tag) {
        android.widget.ImageSwitcher sw = (android.widget.ImageSwitcher) a.findViewById(R.id.preview);
        for (int k = 0; k < sw.getChildCount(); k++) { android.widget.ImageView iv = (android.widget.ImageView) sw.getChildAt(k);
          System.out.println("DUMP " + tag + " " + k + " vis=" + iv.getVisibility() + " d=" + iv.getDrawable() + " cur=" + (sw.getCurrentView() == iv)); }
    }
    PatientImagesActivity open(int type, int mode) {
        DicompassCamera app = (DicompassCamera) RuntimeEnvironment.getApplication();
        app.getConfig().get(CategConfig.class).setMode(mode);
        app.getConfig().get(CameraConfig.class).setCameraType(type);
        Patient p = new Patient(); p.setId("IMG2"); p.setName(org.dalmevex.dicompasscamera.dicom.PN.parse("Novak^Jan"));
        Intent i = new Intent(app, PatientImagesActivity.class).putExtra("Patient", p).putExtra("Study", new Study())
            .putExtra("description", "Left knee").putExtra("body-part", "KNEE");
        PatientImagesActivity a = Robolectric.buildActivity(PatientImagesActivity.class, i).setup().get();
        idle();
        return a;
    }

    @Test
    public void shots() throws Exception {
        final PatientImagesActivity a = open(1, 1);
        save(a, "/tmp/imaging-1-camera.png");
        System.setProperty("camera.scene", "/tmp/imaging-x/scene2.jpg");
        a.findViewById(R.id.shutter_btn).performClick();
        waitFor(() -> a.getCapturedItems().size() == 1);
        System.clearProperty("camera.scene");
        dump(a, "after1a"); Thread.sleep(500); idle(); dump(a, "after1b");
        Thread.sleep(300);
        a.findViewById(R.id.shutter_btn).performClick();
        waitFor(() -> a.getCapturedItems().size() == 2);
        dump(a, "after2a"); Thread.sleep(500); idle(); dump(a, "after2b");
        a.findViewById(R.id.done_btn).performClick();
        save(a, "/tmp/imaging-2-gallery.png");
        android.widget.ImageSwitcher sw = (android.widget.ImageSwitcher) a.findViewById(R.id.preview);
        for (int k = 0; k < sw.getChildCount(); k++) { android.widget.ImageView iv = (android.widget.ImageView) sw.getChildAt(k);
          System.out.println("CHILD " + k + " vis=" + iv.getVisibility() + " d=" + iv.getDrawable() + " size=" + iv.getWidth() + "x" + iv.getHeight() + " anim=" + iv.getAnimation() + " cur=" + (sw.getCurrentView() == iv)); }
        System.out.println("SW " + sw.getWidth() + "x" + sw.getHeight() + " vis=" + sw.isShown());
        System.out.println("ADD visible " + ((android.view.MenuItem) org.robolectric.util.ReflectionHelpers.getField(a, "addPhotoBtn")).isVisible()
            + " other " + ((android.view.MenuItem) org.robolectric.util.ReflectionHelpers.getField(a, "otherBodyPartBtn")).isVisible());
        a.findViewById(R.id.crop_btn).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, req).setup().get();
        save(crop, "/tmp/imaging-3-crop.png");
        shadowOf(a).clickMenuItem(R.id.new_body_part);
        waitFor(a::isFinishing);
        System.out.println("OTHER " + shadowOf(a).getResultIntent().getBooleanExtra("other-body-part", false));
    }

    public void flashairX() throws Exception {
        File card = Files.createTempDirectory("fa").toFile();
        new File(card, "DCIM").mkdirs();
        FlashAirCard s = new FlashAirCard(0, card); s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        DicompassCamera app = (DicompassCamera) RuntimeEnvironment.getApplication();
        app.getConfig().get(CameraConfig.class).setFlashAirIp("127.0.0.1:" + s.getListeningPort());
        final PatientImagesActivity a = open(3, 0);
        save(a, "/tmp/imaging-4-flashair.png");
        a.findViewById(R.id.start_stop_btn).performClick();
        waitFor(() -> a.findViewById(R.id.start_stop_btn).isShown());
        save(a, "/tmp/imaging-5-flashair2.png");
        Files.copy(new File("/tmp/imaging-x/scene2.jpg").toPath(), new File(card, "DCIM/A.JPG").toPath());
        a.findViewById(R.id.start_stop_btn).performClick();
        waitFor(() -> a.getCapturedItems().size() == 1);
        save(a, "/tmp/imaging-6-flashair3.png");
        System.out.println("FA ADD visible " + ((android.view.MenuItem) org.robolectric.util.ReflectionHelpers.getField(a, "addPhotoBtn")).isVisible());
        s.stop();
    }
}
