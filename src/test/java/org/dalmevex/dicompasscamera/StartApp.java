package org.dalmevex.dicompasscamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.dicompasscamera.impl.APIServerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app under Robolectric (not a test: no surefire pattern matches the name):
 *   mvn -q test -Dtest=StartApp -Dapp.seconds=60 -Dapp.data=app-data [-Dapp.api=true]
 * Robolectric has created DicompassCamera when this runs. It launches the manifest's launcher
 * activity, saves its screen as target/home.png, starts the services the app asked for, and
 * keeps the main looper running for app.seconds, showing the screens the app starts, so that
 * the DICOM listener and the API answer from other shells. app.api=true switches the API server
 * setting on first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        DicompassCamera app = (DicompassCamera) RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("app.api") && !app.getConfig().get(AppConfig.class).getApiServer()) {
            app.getConfig().get(AppConfig.class).setApiServer(true);
            app.getConfig().save();
            app.startService(new Intent(app, APIServerService.class));
        }
        // The host's StatFs knows no disks: give it the real one behind the storage folder.
        File storage = DicompassCamera.STORAGE_DIR;
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096), (int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(launcher, launch).setup();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        mainLooper.idle();

        startServices(app);
        mainLooper.idle();
        saveScreen(activity.get(), new File("target/home.png"));
        System.out.println("READY " + launcher.getName() + " for " + Long.getLong("app.seconds", 30) + " s");

        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            mainLooper.idle();
            // Services and screens the app or the API starts run as on a device.
            startServices(app);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                System.out.println("Activity " + next.getComponent().getClassName() + " started");
            }
            Thread.sleep(10);
        }
        activity.pause().stop().destroy();
        System.out.println("STOPPED");
    }

    private static void startServices(DicompassCamera app) throws Exception {
        Intent request;
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(request.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, request).create().startCommand(0, 1);
            System.out.println("Service " + cls.getName() + " started");
        }
    }

    public static void saveScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
