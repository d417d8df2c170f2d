package org.dalmevex.dicompasscamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.impl.APIServerService;
import org.dalmevex.dicompasscamera.stub.HostMediaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app under Robolectric (not a test: no surefire pattern matches the name):
 *   mvn -q test -Dtest=StartApp -Dapp.seconds=60 -Dapp.data=app-data [-Dapp.api=true]
 * Robolectric has created DicompassCamera when this runs. It launches the manifest's launcher
 * activity, saves its screen as target/home.png, starts the services the app asked for, and
 * keeps the main looper running for app.seconds, showing the screens the app starts, so that
 * the DICOM listener and the API answer from other shells. app.api=true switches the API server
 * setting on first. Like a device, the host has a camera flash and autofocus, an Android ID
 * (kept in the data folder), a media store, disks behind the storage and flash folders, and a
 * display that creates the surfaces of the screens shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        DicompassCamera app = (DicompassCamera) RuntimeEnvironment.getApplication();
        // Only when the setting is off, so the save and the service request happen at most once.
        if (Boolean.getBoolean("app.api") && !app.getConfig().get(AppConfig.class).getApiServer()) {
            app.getConfig().get(AppConfig.class).setApiServer(true);
            app.getConfig().save();
            // Only queued: startServices below builds the service with the app's own requests.
            app.startService(new Intent(app, APIServerService.class));
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        File androidId = new File(System.getProperty("dicompasscamera.dataDir"), "android_id");
        // 16 random hex digits, written once, so the ID stays the same across runs with the same
        // data folder.
        if (!androidId.exists()) {
            androidId.getParentFile().mkdirs();
            Files.write(androidId.toPath(), String.format("%016x", new SecureRandom().nextLong()).getBytes(StandardCharsets.US_ASCII));
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, new String(Files.readAllBytes(androidId.toPath()), StandardCharsets.US_ASCII));
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        // The host's StatFs knows no disks: give it the real ones behind the storage and flash folders.
        registerDisk(DicompassCamera.STORAGE_DIR);
        // null as the registered path, so a set flash path gets its disk now.
        String flashPath = registerFlashDisk(app, null);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity from create through visible, as a launch would.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(launcher, launch).setup();
        List<Activity> shown = new ArrayList<Activity>();
        shown.add(activity.get());
        Set<SurfaceView> created = new HashSet<SurfaceView>();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        mainLooper.idle();

        startServices(app);
        mainLooper.idle();
        // The looper is idled first, so the saved screen includes work the services posted.
        saveScreen(activity.get(), new File("target/home.png"));
        System.out.println("READY " + launcher.getName() + " for " + Long.getLong("app.seconds", 30) + " s");

        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            mainLooper.idle();
            // Services and screens the app or the API starts run as on a device.
            startServices(app);
            // At most one new screen per pass; the next pass, about 10 ms later, takes the next
            // one.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                shown.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
                System.out.println("Activity " + next.getComponent().getClassName() + " started");
            }
            for (Activity screen : shown) {
                // Finished screens are skipped, so their surfaces are not created.
                if (!screen.isFinishing()) {
                    createSurfaces(screen.getWindow().getDecorView(), created);
                }
            }
            // Checked on every pass, since the flash path can change in the settings while the app
            // runs.
            flashPath = registerFlashDisk(app, flashPath);
            Thread.sleep(10);
        }
        activity.pause().stop().destroy();
        System.out.println("STOPPED");
    }

    private static void registerDisk(File dir) {
        // StatFs counts 4096-byte blocks; an int holds the count for disks under 8 TiB, e.g. 1 TB
        // is about 244 million blocks.
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / 4096), (int) (dir.getFreeSpace() / 4096), (int) (dir.getUsableSpace() / 4096));
    }

    /** Registers the disk of RemoteConfig's flash path when it is set and differs from the one registered; returns the path. */
    private static String registerFlashDisk(DicompassCamera app, String registered) {
        String path = app.getConfig().get(RemoteConfig.class).getFlashPath();
        if (path != null && !path.isEmpty() && !path.equals(registered)) {
            registerDisk(new File(path));
        }
        return path;
    }

    /** Creates the surface of each SurfaceView shown in the tree, once, as a device's display does. */
    private static void createSurfaces(View view, Set<SurfaceView> created) {
        // add() is checked last, so a hidden view is not recorded and gets its surface once it is
        // shown.
        if (view instanceof SurfaceView && view.isShown() && created.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Iterates over a copy, since a callback may add or remove callbacks while it runs.
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            createSurfaces(((ViewGroup) view).getChildAt(i), created);
        }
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
        // The decor view must be laid out; a width or height of 0 makes createBitmap throw.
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
