/*
 * Saves a default Config, changes one setting in each section and the BodyParts profile, saves
 * again, and loads the rows into a fresh Config that must equal the changed one section by
 * section. Res.init runs first so that asset reads, such as the body profile's, find the app's
 * assets.
 */
package org.dalmevex.dicompasscamera.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.dalmevex.lib.Res;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every settings section survives Config.save() and a later Config.load() through the CONFIG
 * table, a second save updating the stored rows.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ConfigTest {

    @Test
    public void settingsSurviveSaveAndLoad() throws Exception {
        Res.init(RuntimeEnvironment.getApplication().getAssets());
        Config config = new Config();
        config.save();

        // A non-ASCII character plus the current nanosecond count gives a value no earlier run
        // stored, so reading it back shows that load reached the row just written and kept the
        // character intact.
        String mark = "Č" + System.nanoTime();
        config.get(AEConfig.class).setSoTimeout(1000);
        config.get(ConnectionConfig.class).setAeTitle("TESTCAM");
        config.get(RemoteConfig.class).setArchive("PACS@127.0.0.1:11112");
        config.get(MetaDataConfig.class).setUseWorklist(true);
        config.get(MetaDataConfig.class).setScanPidPrefix(mark);
        config.get(OutputDataConfig.class).setQuality(80);
        config.get(CameraConfig.class).setFlashAirDir("/X");
        config.get(AppConfig.class).setUnlockPin(4321);
        config.get(CategConfig.class).setMode(CategConfig.MODE_TAGS);
        BodyParts parts = config.get(BodyParts.class);
        parts.setProfile("cestina");
        // Setting the profile alone fills nothing; load() reads the chosen profile's parts and
        // localizations before the save.
        parts.load();
        config.save();

        // A separate instance, so every compared value must come from the stored rows.
        Config loaded = new Config();
        loaded.load();
        for (Class<?> cls : new Class<?>[] {AEConfig.class, ConnectionConfig.class, RemoteConfig.class,
                MetaDataConfig.class, OutputDataConfig.class, CameraConfig.class, AppConfig.class, CategConfig.class}) {
            // The class name labels a failure; equality rests on each section's own equals.
            assertEquals(cls.getSimpleName(), config.get(cls), loaded.get(cls));
        }
        assertEquals(mark, loaded.get(MetaDataConfig.class).getScanPidPrefix());
        BodyParts loadedParts = loaded.get(BodyParts.class);
        assertEquals("cestina", loadedParts.getProfile());
        assertEquals(parts.getLocalizations().size(), loadedParts.getLocalizations().size());
        assertEquals(parts.getParts().size(), loadedParts.getParts().size());
        // The point (250, 350) on the male figure must hit the chest in this profile, and its
        // first localization axis is checked by id.
        BodyPart chest = loadedParts.getBodyParts(250, 350, "M").get(0);
        assertEquals("Hrudník", chest.getName());
        assertEquals("strana", chest.getLocalizations()[0].getId());
    }
}
