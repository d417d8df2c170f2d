/*
 * Runs DBSchema's changelogs against a throwaway H2 file database in a temporary folder: on an
 * empty database, then after rolling back the recorded version and dropping a table, then through
 * H2Connector when the first upgrade fails. MAX(VERSION) in VERSIONS is the marker each check
 * reads, and 5 is the version the changelogs reach. Both tests call Res.init first so the
 * changelogs can be read from the assets.
 */
package org.dalmevex.dicompasscamera.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Map;

import org.dalmevex.lib.Res;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.SQLInsert;
import org.h2.jdbc.JdbcClob;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The changelogs in assets/sql build an empty database, bring one left at an older version up to
 * date, and give the types the app's statements rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBSchemaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createsAndUpgradesEmptyDatabase() throws Exception {
        Res.init(RuntimeEnvironment.getApplication().getAssets());
        // A static flag, so it stays set for any later test in the same JVM.
        SQLInsert.genKeyWithoutName = true;
        // Both tests open the database with the same URL options, in a folder that the rule
        // removes afterwards.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:" + tmp.getRoot() + "/db;FILE_LOCK=FS;PAGE_SIZE=1024;CACHE_SIZE=8192")) {
            new DBSchema().checkUpdates(conn);
            assertEquals(5, DB.select("MAX(VERSION)").from("VERSIONS").fetchSingleInt(conn));

            // Left at version 2 with a later changelog half applied: the rest runs again.
            DB.delete("VERSIONS").where("VERSION>{}", 2).execute(conn);
            DB.query("DROP TABLE IMAGES").execute(conn);
            new DBSchema().checkUpdates(conn);
            assertEquals(5, DB.select("MAX(VERSION)").from("VERSIONS").fetchSingleInt(conn));

            // Each insert returns the generated key of the named column, which links the next row
            // to its parent: patient, study, series, image.
            Integer patientPk = (Integer) DB.insert("PATIENTS").set("PID", "123").execute(conn, "PATIENT_PK");
            Integer studyPk = (Integer) DB.insert("STUDIES").set("PATIENT_PK", patientPk).execute(conn, "STUDY_PK");
            Integer seriesPk = (Integer) DB.insert("SERIES").set("STUDY_PK", studyPk).execute(conn, "SERIES_PK");
            DB.insert("IMAGES").set("SERIES_PK", seriesPk).set("FILESIZE", 10).set("CREATED", new Date()).execute(conn);
            Map<String, Object> image = DB.select("*").from("IMAGES").fetchRow(conn);
            // Only SERIES_PK, FILESIZE and CREATED are set, so these values come from column
            // defaults: zero counters and flags and a null SENT.
            assertEquals(0, image.get("SEND_TRIES"));
            assertEquals(0, image.get("SENT_FLASH"));
            assertEquals(0, image.get("SENT_PACS"));
            assertNull(image.get("SENT"));

            DB.insert("CONFIG").set("CONFIG_PK", "AppConfig").set("CONFIG", "{}").execute(conn);
            // CONFIG reads back as a clob, so code that reads it has to handle JdbcClob rather
            // than a String.
            assertTrue(DB.select("CONFIG").from("CONFIG").fetchSingle(conn) instanceof JdbcClob);

            // No foreign keys: the console's "clear" truncates each table.
            for (String table : new String[] {"IMAGES", "SERIES", "STUDIES", "PATIENTS", "CONFIG", "LICENSES"}) {
                DB.query("TRUNCATE TABLE " + table).execute(conn);
            }
        }
    }

    @Test
    public void failedUpgradeRunsAgainOnNextConnection() throws Exception {
        Res.init(RuntimeEnvironment.getApplication().getAssets());
        // The old value is kept for finally; the connector is expected to find its database under
        // this directory, the same file conn opened.
        String dataDir = System.getProperty("dicompasscamera.dataDir");
        System.setProperty("dicompasscamera.dataDir", tmp.getRoot().getPath());
        try (Connection conn = DriverManager.getConnection("jdbc:h2:" + tmp.getRoot() + "/db;FILE_LOCK=FS;PAGE_SIZE=1024;CACHE_SIZE=8192")) {
            // A database that cannot record version 3 yet.
            DB.query("CREATE TABLE VERSIONS (VERSION INT PRIMARY KEY, CONSTRAINT BELOW3 CHECK (VERSION < 3))").execute(conn);
            H2Connector connector = new H2Connector();
            try {
                // getConnection runs the schema upgrade and must pass the failure on as a
                // RuntimeException.
                connector.getConnection();
                fail("upgrade should fail");
            } catch (RuntimeException expected) {
            }
            DB.query("ALTER TABLE VERSIONS DROP CONSTRAINT BELOW3").execute(conn);
            // With the constraint gone, a second getConnection on the same connector upgrades
            // again and reaches 5, so the failure left nothing marked done.
            assertEquals(5, DB.select("MAX(VERSION)").from("VERSIONS").fetchSingleInt(connector.getConnection()));
            connector.shutdown();
        } finally {
            System.setProperty("dicompasscamera.dataDir", dataDir);
        }
    }
}
