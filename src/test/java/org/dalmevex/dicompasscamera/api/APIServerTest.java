/*
 * Tests the app's HTTP API server, started through APIServerService with the API turned on and
 * unlocked. Real HTTP calls go to its port from a worker thread while the test thread keeps idling
 * the main looper, which runs the app's UI work. Cookies are kept in a default CookieManager, so a
 * login's session goes with later calls. The tests cover PIN login and token expiry, static files
 * from the web zip and their descriptors, storage figures, imaging into the queue, the SDK check
 * of select-patient and worklist queries against dcmtk's wlmscpfs. After each test the server is
 * stopped through reflection, so the next start can bind the port again.
 */
package org.dalmevex.dicompasscamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dalmevex.dicompasscamera.Dcmtk;
import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.impl.APIServerService;
import org.dalmevex.dicompasscamera.stub.SceneCamera;
import org.dalmevex.lib.utils.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The HTTP API on its port, started as the app starts it: login and logout, imaging from the
 * API into the queue, the queue's list and delete, the worklist from dcmtk's wlmscpfs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SceneCamera.class)
public class APIServerTest {

    /**
     * Provides temporary folders, dcmtk tool runs, the worklist peer and the local AE.
     */
    @Rule
    public Dcmtk tmp = new Dcmtk();

    /**
     * The service is kept for the teardown, which reads its private apiServer field.
     */
    private DicompassCamera app;
    private APIServerService service;

    @Before
    public void start() throws Exception {
        app = (DicompassCamera) RuntimeEnvironment.getApplication();
        AppConfig cfg = app.getConfig().get(AppConfig.class);
        cfg.setApiServer(true);
        // The settings stay in the database between runs.
        cfg.setLockApi(false);
        // create() and then startCommand with flags 0 and start id 1 run the same start path as a
        // real launch.
        service = Robolectric.buildService(APIServerService.class).create().startCommand(0, 1).get();
        // Cookies are kept and sent back as a browser does.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @After
    public void stop() throws Exception {
        CookieHandler.setDefault(null);
        // Nothing in the app stops the server: free the port for the next test.
        Field server = APIServerService.class.getDeclaredField("apiServer");
        server.setAccessible(true);
        ((APIServer) server.get(service)).stop();
    }

    /**
     * Code and body of one call, made from another thread while this one runs the main looper.
     * The read timeout is below NanoHTTPD's socket timeout, so a body read past its end fails.
     * A path starting with "/" is a static file, others are under /api/.
     */
    private static String call(final String path, final String json) throws Exception {
        FutureTask<String> task = new FutureTask<String>(() -> {
            // Paths starting with a slash are requested as they are; other names go under /api/,
            // so list-devices becomes /api/list-devices.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + APIServer.PORT + (path.startsWith("/") ? path : "/api/" + path)).openConnection();
            c.setReadTimeout(3000);
            // Enabling output on HttpURLConnection turns the GET into a POST that carries the JSON
            // body.
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // For status 400 and above, getInputStream would throw, so the body is read from the
            // error stream.
            IOUtils.copy(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), body);
            // The result is the code, a space and the body, such as "401 ..." or "200 {...}".
            return c.getResponseCode() + " " + body.toString("UTF-8");
        });
        new Thread(task).start();
        // The main looper is idled until the call ends, since server work posted to the UI thread
        // would otherwise never run and the response would hang.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get();
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds, then checks the condition once more so a
     * timeout fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Accepts only a 200 response and parses everything after the four characters "200 " as a JSON
     * object.
     */
    private static JsonObject json(String response) {
        assertTrue(response, response.startsWith("200 "));
        return JsonParser.parseString(response.substring(4)).getAsJsonObject();
    }

    @Test
    public void pinLoginOpensTheLockedApiUntilLogout() throws Exception {
        AppConfig cfg = app.getConfig().get(AppConfig.class);
        cfg.setLockApi(true);
        cfg.setAuth("pin");
        cfg.setUnlockPin(4321);

        // Without a login, the locked API answers 401.
        assertTrue(call("list-devices", null).startsWith("401 "));
        // A wrong PIN still gets 200, but with no authToken, and the API stays locked.
        assertNull(json(call("login", "{\"pin\":1234}")).get("authToken"));
        assertTrue(call("list-devices", null).startsWith("401 "));
        // The correct PIN returns a token, and the cookie manager sends the session with the calls
        // that follow.
        String token = json(call("login", "{\"pin\":4321}")).get("authToken").getAsString();
        assertFalse(json(call("heartbeat", null)).get("expired").getAsBoolean());
        json(call("list-devices", null));
        // After logout, heartbeat reports the session as expired and protected calls get 401
        // again.
        assertEquals(200, json(call("logout", null)).get("code").getAsInt());
        assertTrue(json(call("heartbeat", null)).get("expired").getAsBoolean());
        assertTrue(call("list-devices", null).startsWith("401 "));

        // a token not used for its 15 minutes
        token = json(call("login", "{\"pin\":4321}")).get("authToken").getAsString();
        // The same key is mapped to an AuthToken built with -1, so the next protected call must
        // get 401.
        app.getAuthTokens().put(token, new AuthToken(token, -1));
        assertTrue(call("list-devices", null).startsWith("401 "));
    }

    /** Writes the web zip with one entry, index.html. */
    private static void webZip() throws Exception {
        // Writes to the path the server reads static files from; try-with-resources closes the
        // zip, so the archive is complete before any request.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(DicompassCamera.WEB_FILE))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>web</html>".getBytes("UTF-8"));
        }
    }

    /** The open file descriptors of this process on the web zip. */
    private static int webZipDescriptors() throws Exception {
        int open = 0;
        // Each /proc/self/fd entry links to an open file, so resolving it canonically and
        // comparing it with WEB_FILE counts the zip's descriptors. This only works on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (fd.getCanonicalFile().equals(DicompassCamera.WEB_FILE.getCanonicalFile())) open++;
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
        return open;
    }

    @Test
    public void missingStaticFileAnswers404() throws Exception {
        // Before the zip exists, any static path gets 404.
        assertTrue(call("/missing.html", null).startsWith("404 "));
        webZip();
        try {
            assertTrue(call("/index.html", null).startsWith("200 <html>web</html>"));
            assertTrue(call("/missing.html", null).startsWith("404 "));
        } finally {
            // The zip is deleted even when an assertion fails, so later tests start without it.
            assertTrue(DicompassCamera.WEB_FILE.delete());
        }
    }

    @Test
    public void webZipIsClosedAfterEachRequest() throws Exception {
        webZip();
        try {
            // Five rounds of one found and one missing file, so descriptors left open by either
            // path would add up.
            for (int i = 0; i < 5; i++) {
                assertTrue(call("/index.html", null).startsWith("200 "));
                call("/missing.html", null);
            }
            // waitFor leaves time for descriptors that are closed after the response has been
            // sent.
            waitFor(() -> webZipDescriptors() == 0);
        } finally {
            assertTrue(DicompassCamera.WEB_FILE.delete());
        }
    }

    @Test
    public void storageCountsReservedBlocksAsUsed() throws Exception {
        // 100 blocks, 30 free of which 10 are reserved for the system
        ShadowStatFs.registerStats(DicompassCamera.STORAGE_DIR, 100, 30, 20);
        // With 100 blocks, 30 free and 20 available, used is total minus available, 100 − 20 = 80
        // blocks, rather than 100 − 30 = 70.
        JsonObject storage = json(call("storage", null));
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, storage.get("total").getAsLong());
        assertEquals(80L * ShadowStatFs.BLOCK_SIZE, storage.get("used").getAsLong());
    }

    /** The queued images of the patient named (display form), oldest first. */
    private static JsonArray queued(String name) throws Exception {
        JsonArray items = new JsonArray();
        for (JsonElement item : json(call("list-queue", null)).getAsJsonArray("items")) {
            // Items are matched on their description, which carries the patient name with the
            // caret replaced by a space.
            if (name.equals(item.getAsJsonObject().get("description").getAsString()))
                items.add(item);
        }
        return items;
    }

    @Test
    public void apiImagingQueuesAnImageThatCanBeDeleted() throws Exception {
        // Counting first allows for items left in the queue by earlier runs.
        int before = queued("Remote Ivan").size();
        assertEquals(200, json(call("select-patient", "{\"mode\":\"manual\",\"pid\":\"API7\",\"name\":\"Remote^Ivan\",\"sex\":\"M\",\"seriesDescr\":\"Hand\"}")).get("code").getAsInt());
        // select-patient starts PatientImagesActivity from the application; Robolectric only
        // records it, so it is built here from that intent.
        Intent images = shadowOf(app).getNextStartedActivity();
        assertEquals(PatientImagesActivity.class.getName(), images.getComponent().getClassName());
        final PatientImagesActivity activity = Robolectric.buildActivity(PatientImagesActivity.class, images).setup().get();
        // Once the images screen is open, heartbeat reports the selected patient's ID.
        assertEquals("API7", json(call("heartbeat", null)).get("patientId").getAsString());

        // The capture finishes later, so the test waits until the activity holds exactly one
        // captured item before asking for the status.
        assertEquals(200, json(call("snapshot", null)).get("code").getAsInt());
        waitFor(() -> activity.getCapturedItems().size() == 1);
        assertEquals(1, json(call("status", null)).get("images").getAsInt());
        assertEquals(200, json(call("save", null)).get("code").getAsInt());
        // Saving queues the image and finishes the images activity.
        waitFor(activity::isFinishing);

        JsonArray items = queued("Remote Ivan");
        assertEquals(before + 1, items.size());
        // The list is oldest first, so this run's new item sits at index before.
        int pk = items.get(before).getAsJsonObject().get("pk").getAsInt();
        assertEquals(200, json(call("delete-queue-item", "{\"pk\":" + pk + "}")).get("code").getAsInt());
        assertEquals(before, queued("Remote Ivan").size());
        // Deleting the queue item also removes its image file.
        assertFalse(activity.getCapturedItems().get(0).getItem().file.exists());
        // A second delete of the same pk answers code 400.
        assertEquals(400, json(call("delete-queue-item", "{\"pk\":" + pk + "}")).get("code").getAsInt());
    }

    @Test
    public void selectPatientOpensTheImagesFromApi16AndFailsBelow() throws Exception {
        // SDK_INT is changed through reflection and restored in finally, so later tests see the
        // real level.
        int sdk = Build.VERSION.SDK_INT;
        String rq = "{\"mode\":\"manual\",\"pid\":\"API16\",\"name\":\"Old^Device\"}";
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
            // At level 16 the call succeeds and opens the images screen; at 15 it answers 500 and
            // starts nothing.
            assertEquals(200, json(call("select-patient", rq)).get("code").getAsInt());
            assertEquals(PatientImagesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
            assertEquals(500, json(call("select-patient", rq)).get("code").getAsInt());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void worklistListsTheWorklistServersPatient() throws Exception {
        // wlmscpfs reads the WLSCP subfolder of the parent folder it is given, and it only serves
        // that folder once a lockfile exists.
        File dir = tmp.newFolder("wlist", "WLSCP");
        assertTrue(new File(dir, "lockfile").createNewFile());
        // The character set is declared before the other values, so the accented name makes it
        // through the query; the API then shows the name's caret as a space.
        tmp.dump2dcm(dir, "item.wl", "(0008,0005) CS [ISO_IR 192]\n(0008,0050) SH ACC55\n(0010,0010) PN Dvořák^Antonín\n"
                + "(0010,0020) LO PID55\n(0010,0040) CS M\n(0020,000d) UI 1.2.826.0.1.3680043.8.1053.3.55.1\n(0032,1060) LO Skin\n"
                + "(0040,0100) SQ\n(fffe,e000) -\n(0008,0060) CS XC\n(0040,0001) AE CAMERA\n(0040,0002) DA 20240101\n"
                + "(0040,0003) TM 0800\n(0040,0007) LO Skin\n(0040,0009) SH SPS55\n(0040,0020) CS SCHEDULED\n"
                + "(fffe,e00d) -\n(fffe,e0dd) -\n(0040,1001) SH RP55");
        app.getConfig().get(RemoteConfig.class).setMwl("WLSCP@127.0.0.1:" + tmp.peer("wlmscpfs", "-dfp", dir.getParent()));
        // The app starts its local AE (the DICOM service) with itself; here on a free port.
        tmp.localAE();

        // today set to false asks for every date, because the item's scheduled date is fixed.
        JsonArray patients = json(call("worklist", "{\"today\":false}")).getAsJsonArray("patients");
        assertEquals(1, patients.size());
        JsonObject patient = patients.get(0).getAsJsonObject();
        assertEquals("PID55", patient.get("id").getAsString());
        assertEquals("Dvořák Antonín", patient.get("name").getAsString());
        assertEquals("ACC55", patient.getAsJsonArray("studies").get(0).getAsJsonObject().get("accessionNumber").getAsString());

        // A worklist selection is looked up by patient ID and accession number, and the started
        // intent carries the worklist's name and study description.
        json(call("select-patient", "{\"mode\":\"worklist\",\"pid\":\"PID55\",\"accessionNumber\":\"ACC55\"}"));
        Intent images = shadowOf(app).getNextStartedActivity();
        assertEquals("Dvořák Antonín", ((Patient) images.getSerializableExtra("Patient")).getName().toString());
        assertEquals("Skin", ((Study) images.getSerializableExtra("Study")).getDescription());

        // an order the worklist does not hold, then a worklist address without a port
        assertEquals(404, json(call("select-patient", "{\"mode\":\"worklist\",\"pid\":\"PID55\",\"accessionNumber\":\"ACC56\"}")).get("code").getAsInt());
        // Without a port the worklist address cannot be used, so select-patient answers 400 and no
        // activity is started.
        app.getConfig().get(RemoteConfig.class).setMwl("WLSCP@127.0.0.1");
        assertEquals(400, json(call("select-patient", "{\"mode\":\"worklist\",\"pid\":\"PID55\",\"accessionNumber\":\"ACC55\"}")).get("code").getAsInt());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
