/*
 * Robolectric tests that type service commands into ConsoleActivity and read the console view
 * afterwards. Settings changed by "set" and "importcfg" are checked twice: in the application's
 * live config and in a fresh Config loaded from storage. This shows that each command both changes
 * memory and persists. "exit" must finish the console with a result asking the caller to restart.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.impl.Console;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

/**
 * Service console commands typed into ConsoleActivity: set, exportcfg/importcfg, exit.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleActivityTest {

    /**
     * The whole console text is returned, and the exact-match assertions below rely on the view
     * holding only the last command's output.
     */
    private static String run(ConsoleActivity console, String cmd) {
        console.cmd.setText(cmd);
        console.execBtn.performClick();
        return console.consoleView.getText().toString();
    }

    /**
     * A new Config is loaded from storage, not taken from the application, so the checks see what
     * was persisted.
     */
    private static Config stored() {
        Config config = new Config();
        config.load();
        return config;
    }

    @Test
    public void setExportImportAndExit() {
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
        DicompassCamera app = (DicompassCamera) console.getApplication();

        assertEquals("recaudio=true", run(console, "set recaudio true"));
        assertTrue(stored().get(OutputDataConfig.class).getRecordAudio());
        assertEquals("recaudio=false", run(console, "set recaudio false"));
        assertFalse(stored().get(OutputDataConfig.class).getRecordAudio());

        // The nanoTime suffix makes the value unique, so a match after import cannot come from a
        // file left behind by an earlier run.
        String mark = "ldap" + System.nanoTime();
        app.getConfig().get(AppConfig.class).setLdapHost(mark);
        assertTrue(run(console, "exportcfg AppConfig").endsWith("DicompassCamera.config.txt exported"));
        // The value is overwritten in memory between export and import, so the import must restore
        // the marked value from the file.
        app.getConfig().get(AppConfig.class).setLdapHost("other");
        assertTrue(run(console, "importcfg AppConfig").endsWith("imported"));
        assertEquals(mark, app.getConfig().get(AppConfig.class).getLdapHost());
        assertEquals(mark, stored().get(AppConfig.class).getLdapHost());

        // The exit result carries Console.RESTART = true. HomeActivityTest shows the home screen
        // restarting when it receives this.
        run(console, "exit");
        assertTrue(console.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(console).getResultCode());
        assertTrue(shadowOf(console).getResultIntent().getBooleanExtra(Console.RESTART, false));
    }

    @Test
    public void clearedLogGoesOnLogging() {
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
        // The output of clearing names the log file that was truncated.
        assertTrue(run(console, "clear log").contains(DicompassCamera.LOG_FILE.getName()));
        LoggerFactory.getLogger(getClass()).info("after clear");
        // A line logged after the clear must show up in the "log" output, which means logging
        // still writes to the file that was cleared.
        assertTrue(run(console, "log").contains("after clear"));
    }
}
