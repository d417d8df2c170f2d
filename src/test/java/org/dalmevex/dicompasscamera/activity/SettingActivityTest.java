/*
 * Exercises the settings activity through its view pager tabs: 0 is connection, 1 image, 2
 * metadata, 3 categories and 4 app. The tests type into the fields that each fragment exposes,
 * then check the stored config, the echo button's result icon, the address input helper, the log
 * buttons and the log export. Each tab switch idles the main looper so the fragment's view exists
 * before its fields are used. The echo checks start dcmtk's storescp and a local AE through the
 * Dcmtk rule, then poll for the icon the button gets when the echo ends.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dalmevex.dicompasscamera.Dcmtk;
import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.ConnectionConfig;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.impl.AEAddressInput;
import org.dalmevex.dicompasscamera.impl.ExportLog;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.util.KeystrokeUtils;
import org.dalmevex.dicompasscamera.util.StorageUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

/**
 * The settings screen: every tab saves into the stored config, the hotkey editor records a key,
 * and the archive's "test connection" shows the C-ECHO result against dcmtk's storescp.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Provides the dcmtk peers, free ports and local AE used by the echo tests.
     */
    @Rule
    public Dcmtk tmp = new Dcmtk();

    /**
     * Runs every task queued on the main looper, which is where fragment creation and the UI
     * results of background work are posted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the tab and returns its fragment. */
    private static <T extends SettingFragment> T tab(SettingActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        // Idling lets the pager create and attach the fragment at that position before it is
        // fetched from the adapter.
        idle();
        // The cast is unchecked, so the caller's declared type must match the fragment class at
        // that position. Otherwise a ClassCastException is raised at the caller's assignment.
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.mSectionsPagerAdapter.getFragment(position);
        return fragment;
    }

    @Test
    public void everyTabSurvivesSaveAndANewStart() {
        // The mark changes from run to run, so values stored by an earlier run cannot satisfy the
        // checks below.
        String mark = "M" + System.nanoTime() % 100000;
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingConnectionFragment connection = tab(activity, 0);
        connection.localAet.setText(mark);
        ((EditText) connection.getView().findViewById(R.id.archive_aet)).setText(mark);
        ((EditText) connection.getView().findViewById(R.id.archive_ip)).setText("127.0.0.1");
        ((EditText) connection.getView().findViewById(R.id.archive_port)).setText("11112");
        // Switching tabs leaves the values typed into the connection tab in its fragment, to be
        // saved together with the rest.
        SettingImageFragment image = tab(activity, 1);
        image.flashAirIp.setText(mark);
        // A key-down for S with Ctrl held. The editor must show it as CTRL S, and the stored
        // hotkey must later match this same event.
        KeyEvent ctrlS = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON);
        image.shutterHotkey.dispatchKeyEvent(ctrlS);
        assertEquals("CTRL S", image.shutterHotkey.getText().toString());
        SettingMetaDataFragment metaData = tab(activity, 2);
        metaData.pidCodePrefix.setText(mark);
        // One switch is turned on and the other off, so a swapped or ignored value shows up in the
        // assertions.
        metaData.filterStatus.setChecked(true);
        metaData.filterToDate.setChecked(false);
        SettingCategFragment categ = tab(activity, 3);
        categ.pathologies.setText(mark);
        SettingAppFragment app = tab(activity, 4);
        app.ldapHost.setText(mark);
        app.pinEdit.setText("2468");
        // clickMenuItem returns true only when the item was handled, and saving must also finish
        // the activity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.save_btn));
        assertTrue(activity.isFinishing());

        // A fresh Config loaded from storage, rather than the app's in-memory one, shows that the
        // values were actually written out.
        Config loaded = new Config();
        loaded.load();
        assertEquals(mark, loaded.get(ConnectionConfig.class).getAeTitle());
        // The archive address is stored as AET@host:port, built here from the three connection
        // fields.
        assertEquals(mark + "@127.0.0.1:11112", loaded.get(RemoteConfig.class).getArchive());
        assertEquals(mark, loaded.get(CameraConfig.class).getFlashAirIp());
        // The hotkey is checked by matching the original key event, not by comparing text.
        assertTrue(KeystrokeUtils.keystrokeMatch(ctrlS, loaded.get(CameraConfig.class).getShutterHotkey()));
        assertEquals(mark, loaded.get(MetaDataConfig.class).getScanPidPrefix());
        assertTrue(loaded.get(MetaDataConfig.class).getFilterByStatus());
        assertFalse(loaded.get(MetaDataConfig.class).getFilterToDate());
        assertEquals(mark, loaded.get(CategConfig.class).getPathologies());
        assertEquals(mark, loaded.get(AppConfig.class).getLdapHost());
        // The PIN typed as text is stored and read back as an integer.
        assertEquals(2468, (int) loaded.get(AppConfig.class).getUnlockPin());
    }

    @Test
    public void bodyPartsStayDisabledOutsideWizardModeAfterAProfileSwitch() {
        ((DicompassCamera) RuntimeEnvironment.getApplication()).getConfig().get(CategConfig.class).setMode(CategConfig.MODE_MANUAL);
        // Manual mode is set before the activity starts, so the categories tab opens outside
        // wizard mode.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingCategFragment categ = tab(activity, 3);
        // Selecting the profile at index 1 is the switch under test, and idling lets the selection
        // handler rebuild the body part views.
        categ.bodyProfileSpinner.setSelection(1);
        idle();
        // Requiring at least one child keeps the loop below from passing on an empty list.
        assertTrue(categ.bodyParts.getChildCount() > 0);
        for (int i = 0; i < categ.bodyParts.getChildCount(); i++) {
            assertFalse(categ.bodyParts.getChildAt(i).isEnabled());
        }
    }

    /** Clicks the test button and returns the colour of the icon it shows when the echo is done. */
    private static int echo(View tab, String port) throws InterruptedException {
        // Works on whichever view holds the connection fields, so it serves both the tab and the
        // extra address input.
        Button btn = (Button) tab.findViewById(R.id.archive_test_conn_btn);
        // Clearing the drawables first lets the loop tell a new result apart from the icon left by
        // an earlier echo.
        btn.setCompoundDrawables(null, null, null, null);
        ((EditText) tab.findViewById(R.id.archive_port)).setText(port);
        btn.performClick();
        // Waits at most 300 × 50 ms, about 15 seconds, for a left drawable to appear.
        for (int i = 0; i < 300 && btn.getCompoundDrawables()[0] == null; i++) {
            Thread.sleep(50);
            idle();
        }
        Drawable icon = btn.getCompoundDrawables()[0];
        // The icon is drawn into a bitmap of its intrinsic size so its pixels can be compared with
        // the two resource colours.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        int[] colours = {tab.getResources().getColor(R.color.success_color), tab.getResources().getColor(R.color.error_color)};
        // Returns the first pixel, column by column, that equals either colour, so an icon holding
        // both reports whichever it meets first. An icon holding neither ends in the
        // AssertionError.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                for (int colour : colours)
                    if (bitmap.getPixel(x, y) == colour)
                        return colour;
        throw new AssertionError("no result icon");
    }

    @Test
    public void echoTestShowsSuccessAndFailure() throws Exception {
        // Starts the app's own DICOM service, then a storescp peer answering to the called AE
        // title STORESCP.
        tmp.localAE();
        int peerPort = tmp.peer("storescp", "-aet", "STORESCP");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View connection = tab(activity, 0).getView();
        ((EditText) connection.findViewById(R.id.archive_aet)).setText("STORESCP");
        ((EditText) connection.findViewById(R.id.archive_ip)).setText("127.0.0.1");
        // The first echo targets the running storescp and must show the success colour; the second
        // goes to a free port with nothing listening and must show the error colour.
        assertEquals(activity.getResources().getColor(R.color.success_color), echo(connection, Integer.toString(peerPort)));
        assertEquals(activity.getResources().getColor(R.color.error_color), echo(connection, Integer.toString(Dcmtk.freePort())));
    }

    @Test
    public void addressInputWorksWithoutButtonAndWithBadPort() throws Exception {
        tmp.localAE();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A second AEAddressInput is attached to the same fields with View.NO_ID as its button id,
        // so its constructor must cope with no test button while taking the prefilled address.
        View connection = tab(activity, 0).getView();
        // the test button is optional: prefilled and edited fields without one
        new AEAddressInput(connection, R.id.archive_aet, R.id.archive_ip, R.id.archive_port, View.NO_ID,
                new AEAddress("STORESCP", "127.0.0.1", 104)) {
            // The empty save keeps this extra input from changing any stored setting.
            @Override
            protected void save(AEAddress ae) {
            }
        };
        ((EditText) connection.findViewById(R.id.archive_aet)).setText("OTHER");
        // a port too large for an int fails the echo
        assertEquals(activity.getResources().getColor(R.color.error_color), echo(connection, "99999999999"));
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void logIsOpenedSentClearedAndExported() throws Exception {
        // Registers one placeholder activity for ACTION_EDIT on text/plain and one for ACTION_SEND
        // on message/rfc822, so the log buttons have an app to resolve to and their intents get
        // recorded.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String[] app : new String[][] {{Intent.ACTION_EDIT, "text/plain"}, {Intent.ACTION_SEND, "message/rfc822"}}) {
            ComponentName component = new ComponentName("org.example", app[0]);
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(app[0]);
            // Implicit intents sent with startActivity only match filters that carry the DEFAULT
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType(app[1]);
            pm.addIntentFilterForActivity(component, filter);
        }
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingAppFragment tab = tab(activity, 4);
        // Both recorded intents must carry the log file as a file Uri.
        Uri log = Uri.fromFile(DicompassCamera.LOG_FILE);

        tab.openLogBtn.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, open.getAction());
        assertEquals(log, open.getData());
        tab.sendLogBtn.performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(log, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A line unique to this run makes sure that the text seen before the clear comes from
        // here.
        String before = "before clear " + System.nanoTime();
        LoggerFactory.getLogger(getClass()).info(before);
        // Asserting right after logging relies on the logger writing to LOG_FILE at once.
        assertTrue(read(DicompassCamera.LOG_FILE).contains(before));
        tab.clearLogBtn.performClick();
        assertEquals(activity.getString(R.string.log_cleared), ShadowToast.getTextOfLatestToast());
        LoggerFactory.getLogger(getClass()).info("after clear");
        String cleared = read(DicompassCamera.LOG_FILE);
        // Old lines must be gone, yet the file must keep taking new lines after the clear.
        assertTrue(!cleared.contains(before) && cleared.contains("after clear"));

        // The export writes a copy to each storage root: total and success must both equal the
        // number of roots, and the first root's copy must hold the line logged after the clear.
        ExportLog export = new ExportLog();
        export.export(activity);
        String[] storages = StorageUtils.getStorageList(activity);
        assertEquals(storages.length, export.getTotal());
        assertEquals(storages.length, export.getSuccess());
        assertTrue(read(new File(storages[0], "DicompassCamera_exported.log")).contains("after clear"));
    }

    /** How many of this process's open files are the file. */
    private static int openCount(File file) throws IOException {
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // The link target is compared with the canonical path, so a relative or linked
                // LOG_FILE path still matches.
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()))
                    n++;
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return n;
    }

    @Test
    public void exportLogLeavesNoFileOpen() throws Exception {
        // Counting before and after, rather than expecting zero, allows for the logger keeping its
        // own descriptor on the log file.
        int before = openCount(DicompassCamera.LOG_FILE);
        new ExportLog().export(RuntimeEnvironment.getApplication());
        assertEquals(before, openCount(DicompassCamera.LOG_FILE));
    }
}
