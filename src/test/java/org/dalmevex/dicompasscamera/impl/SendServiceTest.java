/*
 * Drives the send queue end to end under Robolectric. Helpers write a JPEG gradient into
 * STORAGE_DIR, make a patient with a per-call unique ID and save the capture as an IMAGES row
 * through SaveData, as QueueTest also does. sendPass broadcasts to WakefulTaskReceiver, checks
 * that it started SendService under a held wake lock, then runs onHandleIntent on the test thread
 * so the whole pass ends before the assertions. The Dcmtk rule provides the app's own AE and dcmtk
 * peers on free ports, and startPacs points RemoteConfig's archive at the current storescp. Each
 * test sets its config before saving, then checks the DB row, the file on disk and what the
 * receiver got.
 */
package org.dalmevex.dicompasscamera.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.dalmevex.dicompasscamera.Dcmtk;
import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.activity.HomeActivity;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.dalmevex.dicompasscamera.hl7.HL7Msg;
import org.dalmevex.dicompasscamera.source.CameraVideoSource;
import org.dalmevex.dicompasscamera.stub.HL7Server;
import org.dalmevex.lib.db.DB;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Sending the queue: a saved series goes through WakefulTaskReceiver and SendService to the PACS
 * (dcmtk's storescp), to a flash folder and, for worklist studies, to the HL7 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SendServiceTest {

    /**
     * Supplies temporary folders, the app's local AE, dcmtk peer processes and tool runs for every
     * test here.
     */
    @Rule
    public Dcmtk tmp = new Dcmtk();

    private DicompassCamera app;
    private RemoteConfig remote;
    /**
     * Port of the storescp that startPacs last started; 0 means none yet, so the first startPacs
     * call has nothing to stop.
     */
    private int pacs;

    /** The app's own AE (DICOMServerService, which the app starts) on a free port. */
    @Before
    public void setUp() throws Exception {
        app = (DicompassCamera) RuntimeEnvironment.getApplication();
        // Tests change the send targets (archive, flash, HL7) through this RemoteConfig before
        // running a pass.
        remote = app.getConfig().get(RemoteConfig.class);
        tmp.localAE();
    }

    /** A photo as the camera saves it: a colour gradient written as JPEG into STORAGE_DIR. */
    static File capture() throws IOException {
        // Red rises with x from 0 to 254 (319 * 255 / 320 = 254), green equals y (0 to 239) and
        // blue stays 128, so neighbouring pixels differ and an overlay shows up in a pixel
        // comparison.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++)
                bitmap.setPixel(x, y, Color.rgb(x * 255 / 320, y, 128));
        // createTempFile gives each call a distinct name, so the FILEPATH lookup in save finds
        // only this capture's row.
        File file = File.createTempFile("capture", ".jpg", DicompassCamera.STORAGE_DIR);
        FileOutputStream out = new FileOutputStream(file);
        // These JPEG bytes are what the flash test later compares byte for byte.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    static Patient patient(String name) {
        Patient patient = new Patient();
        // The nanoTime suffix keeps patient IDs apart between calls, so tests that share the
        // database find only their own patient and messages.
        patient.setId("PID" + System.nanoTime());
        patient.setName(PN.parse(name));
        patient.setSex("M");
        return patient;
    }

    /** Saves the file as a new series of the study the way SaveTask does; returns its IMAGES row. */
    static int save(DicompassCamera app, Patient patient, Study study, File file) {
        // "Left hand" and "HAND" become the series description and body part, which
        // savedSeriesReachesPacsWatermarked expects in the dump and the flash test in the folder
        // name.
        SaveData data = new SaveData(patient, study, "Left hand", "HAND", app.getConfig());
        CameraVideoSource.CapturedVideo item = new CameraVideoSource.CapturedVideo();
        item.file = file;
        data.add(item);
        Connection conn = DBConn.getConnection();
        try {
            data.save(conn);
            // The new row is found by the capture's absolute path, which createTempFile made
            // unique.
            return DB.select("IMAGE_PK").from("IMAGES").where("FILEPATH={}", file.getAbsolutePath()).fetchSingleInteger(conn);
        } finally {
            DBConn.close(conn);
        }
    }

    /**
     * Tests read a null result as the IMAGES row being gone, which means the item left the queue.
     */
    private static Object column(String column, int imagePk) {
        Connection conn = DBConn.getConnection();
        try {
            return DB.select(column).from("IMAGES").where("IMAGE_PK={}", imagePk).fetchSingle(conn);
        } finally {
            DBConn.close(conn);
        }
    }

    /** One send pass as PatientImagesActivity and the API start it: a broadcast to WakefulTaskReceiver. */
    private void sendPass() {
        // Clearing first makes getNextStartedService return the service this pass started, not one
        // from an earlier pass in the same test.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(app, WakefulTaskReceiver.class));
        // Delivers the broadcast so WakefulTaskReceiver has run before the started service is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SendService.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The service is built and its onHandleIntent called on this thread, so the send is
        // complete when the call returns; the released lock then shows the lock taken by the
        // receiver was let go.
        Robolectric.buildService(SendService.class, started).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Delivers the broadcasts SendService sent during the pass, which the home-screen check
        // depends on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the storescp command line on a free port, in place of the last one, and points RemoteConfig.archive at it. */
    private void startPacs(String... cmd) throws Exception {
        // Stops the previous storescp so a test switching peers, such as the retry test, has only
        // the new one running.
        if (pacs != 0)
            tmp.stop(pacs);
        pacs = tmp.peer(cmd);
        // The archive is given as AET@host:port, here with the port the new peer took.
        remote.setArchive("STORESCP@127.0.0.1:" + pacs);
    }

    /** The file storescp wrote for the SOP instance. */
    private static File stored(File dir, String iuid) {
        // Picks the file whose name ends in a dot and the UID; if nothing matches, the [0] access
        // throws and the test fails.
        return dir.listFiles((d, name) -> name.endsWith("." + iuid))[0];
    }

    @Test
    public void savedSeriesReachesPacsWatermarked() throws Exception {
        // The little-endian output format is what leads to "Little Endian Explicit" in the dump
        // below.
        app.getConfig().get(OutputDataConfig.class).setFormat(OutputDataConfig.FORMAT_LE);
        File stored = tmp.newFolder("pacs");
        startPacs("storescp", "-od", stored.getPath());
        File file = capture();
        // Decoded before the pass because a successful send deletes the capture file.
        Bitmap captured = BitmapFactory.decodeFile(file.getPath());
        Patient patient = patient("Novák^Jan");
        Study study = new Study(UIDGenerator.getInstance().generate());
        study.setDescription("Hand photo");
        int pk = save(app, patient, study, file);
        String iuid = (String) column("UID", pk);
        // Started before the pass so its receiver is registered when SendService broadcasts the
        // patient.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        sendPass();

        // removed from the queue once stored
        assertNull(column("IMAGE_PK", pk));
        assertFalse(file.exists());
        File dcm = stored(stored, iuid);
        // Each contains check looks for one DICOM tag with the value taken from the patient, the
        // study or the series data passed to save.
        String dump = tmp.run("dcmdump", dcm.getPath());
        assertTrue(dump, dump.contains("(0010,0020) LO [" + patient.getId() + "]"));
        assertTrue(dump, dump.contains("(0010,0010) PN [Novák^Jan]"));
        assertTrue(dump, dump.contains("(0020,000d) UI [" + study.getUid() + "]"));
        assertTrue(dump, dump.contains("(0008,1030) LO [Hand photo]"));
        assertTrue(dump, dump.contains("(0008,103e) LO [Left hand]"));
        assertTrue(dump, dump.contains("(0018,0015) CS [HAND]"));
        assertTrue(dump, dump.contains("Little Endian Explicit"));

        // the pixels are the capture's except where the trial overlay is drawn
        File png = new File(tmp.getRoot(), "stored.png");
        // run's output starts with the exit code line, so "0\n" means dcmj2pnm converted the
        // stored image to PNG.
        assertTrue(tmp.run("dcmj2pnm", "+on", dcm.getPath(), png.getPath()).startsWith("0\n"));
        Bitmap sent = BitmapFactory.decodeFile(png.getPath());
        assertEquals(captured.getWidth(), sent.getWidth());
        assertEquals(captured.getHeight(), sent.getHeight());
        // The block x 260 to 319, y 80 to 159 (60 × 80 = 4800 pixels) must match the capture
        // exactly, so the overlay lies elsewhere.
        for (int y = 80; y < 160; y++)
            for (int x = 260; x < 320; x++)
                assertEquals(x + "," + y, captured.getPixel(x, y), sent.getPixel(x, y));
        // At least 2001 of the 76800 pixels (320 × 240) must differ, which is where the overlay
        // was drawn.
        int differ = 0;
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++)
                if (captured.getPixel(x, y) != sent.getPixel(x, y))
                    differ++;
        assertTrue("overlay pixels: " + differ, differ > 2000);

        // the home screen hears the pass
        boolean heard = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts carrying the PATIENT extra count; each must have a registered
            // receiver, and one must carry the family and given name joined by a space.
            if (intent.hasExtra(SendService.PATIENT)) {
                assertTrue(shadowOf(app).hasReceiverForIntent(intent));
                heard |= "Novák Jan".equals(intent.getStringExtra(SendService.PATIENT));
            }
        }
        assertTrue(heard);
        // Finishing the activity unregisters its receiver before the next test.
        home.finish();
    }

    @Test
    public void videoWithoutDecodableFrameTakesStreamSize() throws Exception {
        // The .mp4 is empty, and the shadow retriever knows only the stream width and height for
        // its path, so createAttributes must take Columns and Rows from that metadata; the 0
        // default in getInt would show a missing value.
        File video = File.createTempFile("capture", ".mp4", DicompassCamera.STORAGE_DIR);
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        Attributes attrs = new DicomVideoCreator(app, video, 1, new Date(), UIDGenerator.getInstance().generate(),
                new Attributes(), new Attributes(), new Attributes()).createAttributes(app.getConfig());
        assertEquals(1280, attrs.getInt(Tag.Columns, 0));
        assertEquals(720, attrs.getInt(Tag.Rows, 0));
    }

    @Test
    public void refusedStoreIsRetriedAndCounted() throws Exception {
        // A storescp run with --refuse turns each store down, so two passes leave SEND_TRIES at 2,
        // SENT null and the capture still on disk.
        startPacs("storescp", "--refuse");
        File file = capture();
        int pk = save(app, patient("Refused^Rita"), new Study(UIDGenerator.getInstance().generate()), file);

        sendPass();
        sendPass();

        assertEquals(2, column("SEND_TRIES", pk));
        assertNull(column("SENT", pk));
        assertTrue(file.exists());

        // the next pass to a PACS that accepts (JPEG) sends it and empties the queue
        File stored = tmp.newFolder("pacs");
        // This peer accepts all transfer syntaxes (+xa), so the stored file shows which syntax the
        // app chose, here JPEG Baseline.
        startPacs("storescp", "+xa", "-od", stored.getPath());
        String iuid = (String) column("UID", pk);
        sendPass();
        assertNull(column("IMAGE_PK", pk));
        assertTrue(tmp.run("dcmdump", stored(stored, iuid).getPath()).contains("JPEG Baseline"));
    }

    @Test
    public void flashFolderHoldsImageAndMetafile() throws Exception {
        File flash = tmp.newFolder("flash");
        // Only the flash target is on, so the pass copies to the folder and contacts no archive.
        remote.setStoreArchive(false);
        remote.setStoreFlash(true);
        remote.setFlashPath(flash.getPath());
        // With this set, the patient row is expected to go once its images are sent, which the
        // PATIENTS query below checks.
        app.getConfig().get(MetaDataConfig.class).setDontStorePatientData(true);
        File file = capture();
        Patient patient = patient("Flash^Fanny");
        Study study = new Study(UIDGenerator.getInstance().generate());
        Date date = new Date();
        study.setDate(date);
        study.setDescription("Knee");
        int pk = save(app, patient, study, file);
        byte[] jpeg = Files.readAllBytes(file.toPath());

        sendPass();

        // The expected layout is "<PID>-<family>_<given>/<yyyy-MM-dd>_<study description>/<series
        // description>", with the space in "Left hand" turned into "_".
        File series = new File(flash, patient.getId() + "-Flash_Fanny/"
                + new SimpleDateFormat("yyyy-MM-dd").format(date) + "_Knee/Left_hand");
        assertTrue(series.getPath(), Files.exists(series.toPath()));
        // A byte-for-byte match means the flash copy is the captured JPEG, not a re-encoded image.
        assertTrue(Arrays.equals(jpeg, Files.readAllBytes(new File(series, "image_0001.jpg").toPath())));
        String meta = new String(Files.readAllBytes(new File(series, "metafile.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(meta, meta.contains(patient.getId()));
        assertTrue(meta, meta.contains("Left hand"));
        // sent, and with dontStorePatientData nothing of the patient stays
        assertNull(column("IMAGE_PK", pk));
        Connection conn = DBConn.getConnection();
        try {
            assertNull(DB.select("PATIENT_PK").from("PATIENTS").where("PID={}", patient.getId()).fetchSingle(conn));
        } finally {
            DBConn.close(conn);
        }
    }

    @Test
    public void worklistStudyClosedOverHL7() throws Exception {
        // Port 0 lets the server take a free port, which getPort then reports to the HL7 settings.
        HL7Server his = new HL7Server(0);
        his.start();
        remote.setStoreArchive(false);
        remote.setUseHL7(true);
        remote.setHl7Host("127.0.0.1");
        remote.setHl7Port(his.getPort());
        // a worklist study without a description, sent with names made ASCII
        app.getConfig().get(MetaDataConfig.class).setAsciify(true);
        Patient patient = patient("Dvořák^Jiří");
        Study study = new Study(UIDGenerator.getInstance().generate());
        // An accession number and an SPS ID in the study's extra attributes make this a worklist
        // study, so the pass sends an HL7 order for it.
        study.setAccessionNumber("ACC" + System.nanoTime());
        Attributes sps = new Attributes();
        sps.setString(Tag.ScheduledProcedureStepID, VR.SH, "SPS1");
        study.setExtra(sps);
        save(app, patient, study, capture());

        sendPass();
        his.close();

        HL7Msg orm = null;
        // The server may hold messages from other tests, so the order is picked by the PID-3 field
        // matching this test's unique patient ID.
        for (HL7Msg msg : his.getReceived())
            if (patient.getId().equals(msg.get("PID").getItem(3)))
                orm = msg;
        assertNotNull(orm);
        assertEquals("ORM^O01", orm.get("MSH").getItem(8));
        assertTrue(orm.get("PID").getItem(5), orm.get("PID").getItem(5).startsWith("Dvorak^Jiri^"));
        assertEquals(study.getAccessionNumber(), orm.get("ORC").getItem(2));
    }
}
