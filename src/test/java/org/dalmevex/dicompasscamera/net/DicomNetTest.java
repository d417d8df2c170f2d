/*
 * Exercises the app's DICOM networking against dcmtk programs that the Dcmtk rule starts on
 * 127.0.0.1. It covers echo to and from the app's own listener, storing a dataset whose pixel data
 * is read from a file, interrupting SendAttributes and SendFiles mid-association, worklist queries
 * and the worklist date sort in ListMWLPatientsTask, and PIDAutoCompleteImpl's patient lookups
 * against dcmqrscp and an HTTP server. startAE runs before each test and records the listener
 * port, which only listenerAnswersEchoscu uses. Each AEAddress is built from the port that peer
 * returns, so no fixed port is assumed.
 */
package org.dalmevex.dicompasscamera.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.Dcmtk;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.dicompasscamera.impl.PIDAutoCompleteImpl;
import org.dalmevex.dicompasscamera.stub.PatientApiServer;
import org.dalmevex.dicompasscamera.task.ListMWLPatientsTask;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.iki.elonen.NanoHTTPD;

/**
 * The DICOM jobs against Debian's dcmtk peers on 127.0.0.1, each started here on a free port:
 * C-ECHO both ways, C-STORE, the worklist and the archive patient query.
 */
@RunWith(RobolectricTestRunner.class)
public class DicomNetTest {

    @Rule
    public Dcmtk tmp = new Dcmtk();

    private int ownPort;

    /** Starts the app's DICOM listener as the app does, on a free port. */
    @Before
    public void startAE() throws Exception {
        // The local AE is started for every test even when only outgoing jobs are tested, and only
        // its port is kept.
        ownPort = tmp.localAE();
    }

    @Test
    public void echoTellsReachableFromUnreachable() throws Exception {
        AEAddress pacs = new AEAddress("STORESCP", "127.0.0.1", tmp.peer("storescp", "-aet", "STORESCP"));
        assertTrue(DicompassAE.getInstance().echo(pacs));
        // Nothing listens on a fresh free port, so echo must return false there rather than throw.
        assertFalse(DicompassAE.getInstance().echo(new AEAddress("STORESCP", "127.0.0.1", Dcmtk.freePort())));
    }

    @Test
    public void listenerAnswersEchoscu() throws Exception {
        // CAMERA is the called AE title the listener accepts; asking for any other title must end
        // with a non-zero exit line.
        assertTrue(tmp.run("echoscu", "-aec", "CAMERA", "127.0.0.1", Integer.toString(ownPort)).startsWith("0\n"));
        // another called AE title is rejected
        assertFalse(tmp.run("echoscu", "-aec", "OTHER", "127.0.0.1", Integer.toString(ownPort)).startsWith("0\n"));
    }

    @Test
    public void imageReachesStorescp() throws Exception {
        File pixels = tmp.newFile("image.jpg");
        FileOutputStream fos = new FileOutputStream(pixels);
        // 40001 is odd, so the fragment is padded to the even length 40002 that the dump check at
        // the end expects.
        fos.write(new byte[40001]);     // spans several P-DATA-TF PDUs
        fos.close();
        Attributes attrs = new Attributes();
        // ISO_IR 192 is UTF-8, which lets the accented patient name reach the stored file
        // unchanged.
        attrs.setSpecificCharacterSet("ISO_IR 192");
        attrs.setString(Tag.PatientName, VR.PN, "Dvořák^Jan");
        attrs.setString(Tag.PatientID, VR.LO, "PID42");
        attrs.setString(Tag.StudyInstanceUID, VR.UI, "1.2.826.0.1.3680043.8.1053.3.99.1");
        attrs.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.826.0.1.3680043.8.1053.3.99.2");
        attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.826.0.1.3680043.8.1053.3.99.3");
        attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.77.1.4");
        // The first fragment is the empty offset table item; the second refers to the file by URI
        // from offset 0 for its whole length, so the bytes are read from disk when sent.
        Fragments frags = attrs.newFragments(Tag.PixelData, VR.OB, 2);
        frags.add(Fragments.NULL);
        frags.add(new BulkData(pixels.toURI().toString(), 0, (int) pixels.length(), false));
        File stored = tmp.newFolder("stored");
        AEAddress pacs = new AEAddress("STORESCP", "127.0.0.1",
                tmp.peer("storescp", "+xa", "-od", stored.getPath(), "-aet", "STORESCP"));

        SendAttributes send = new SendAttributes();
        // Each item carries its own transfer syntax, which the +xa peer accepts, so the dump shows
        // JPEG Baseline.
        send.addItem(attrs, "1.2.840.10008.1.2.4.50");     // JPEG Baseline
        send.connect(pacs);
        try {
            send.send();
        } finally {
            // close runs even if send throws, so the association is released before the peer is
            // checked.
            send.close();
        }

        assertEquals(1, send.getSuccess());
        assertEquals(0, send.getErrors());
        String dump = tmp.run("dcmdump", stored.listFiles()[0].getPath());
        assertTrue(dump, dump.contains("[PID42]"));
        assertTrue(dump, dump.contains("Dvořák^Jan"));
        assertTrue(dump, dump.contains("[1.2.826.0.1.3680043.8.1053.3.99.1]"));
        assertTrue(dump, dump.contains("JPEG Baseline"));
        assertTrue(dump, dump.contains("# 40002, 1 Item"));
    }

    @Test
    public void interruptStopsSendingAndStaysSet() throws Exception {
        // the PACS answers each store after a second, so the second item waits for the first
        AEAddress pacs = new AEAddress("STORESCP", "127.0.0.1", tmp.peer("storescp", "--sleep-during", "1",
                "-od", tmp.newFolder("stored").getPath(), "-aet", "STORESCP"));
        // Both senders get the same three SOP instances, one as attribute sets and one as files
        // made by dump2dcm.
        SendAttributes attrsSend = new SendAttributes();
        SendFiles filesSend = new SendFiles();
        for (int i = 1; i <= 3; i++) {
            // The instance UID ends in i, so each of the three items is distinct.
            String[] uids = {"1.2.840.10008.5.1.4.1.1.7", "1.2.826.0.1.3680043.8.1053.3.97." + i};
            Attributes attrs = new Attributes();
            attrs.setString(Tag.SOPClassUID, VR.UI, uids[0]);
            attrs.setString(Tag.SOPInstanceUID, VR.UI, uids[1]);
            attrsSend.addItem(attrs, "1.2.840.10008.1.2");
            filesSend.addFile(tmp.dump2dcm(tmp.getRoot(), "f" + i, "(0008,0016) UI " + uids[0], "(0008,0018) UI " + uids[1]));
        }
        for (AbstractSend send : new AbstractSend[] {attrsSend, filesSend}) {
            send.connect(pacs);
            try {
                // The interrupt is set before send, so the first store is already under way with
                // the flag up.
                Thread.currentThread().interrupt();
                send.send();
                // Thread.interrupted returns and clears the flag, proving that send kept it set
                // instead of swallowing it.
                assertTrue(Thread.interrupted());
            } finally {
                // Clears the flag again in case the assertion failed, so close and the next sender
                // start uninterrupted.
                Thread.interrupted();
                send.close();
            }
            // Exactly one success: the first store finished, and the peer's one-second delay kept
            // the others from going before send stopped.
            assertEquals(1, send.getSuccess());
        }
    }

    /**
     * Writes a .wl file for wlmscpfs: patient fields, accession "ACC-" + pid, a study UID ending
     * in pid after its first three characters (PID100 gives 100), and one scheduled step item
     * opened by (fffe,e000) and closed by (fffe,e00d). The step holds the modality, station AE
     * CAMERA, date, time, description and "SPS-" + pid; (fffe,e0dd) ends the sequence. pid must be
     * at least three characters.
     */
    private void worklistItem(File dir, String name, String pid, String patName, String modality) throws Exception {
        tmp.dump2dcm(dir, name + ".wl", "(0008,0005) CS [ISO_IR 100]", "(0008,0050) SH ACC-" + pid,
                "(0010,0010) PN " + patName, "(0010,0020) LO " + pid, "(0010,0030) DA 19800101",
                "(0010,0040) CS M", "(0020,000d) UI 1.2.826.0.1.3680043.8.1053.3.77." + pid.substring(3),
                "(0032,1060) LO Hand", "(0040,0100) SQ", "(fffe,e000) -",
                "(0008,0060) CS " + modality, "(0040,0001) AE CAMERA", "(0040,0002) DA 20240101",
                "(0040,0003) TM 101500", "(0040,0007) LO Hand photo", "(0040,0009) SH SPS-" + pid,
                "(0040,0020) CS SCHEDULED", "(fffe,e00d) -", "(fffe,e0dd) -", "(0040,1001) SH RP1");
    }

    @Test
    public void worklistListsScheduledPatients() throws Exception {
        // wlmscpfs reads worklists from a folder named after the called AE title inside the -dfp
        // folder, and this folder holds the lockfile it expects.
        File dir = tmp.newFolder("wlist", "WLSCP");
        assertTrue(new File(dir, "lockfile").createNewFile());
        worklistItem(dir, "item1", "PID100", "NOVAK^PETR", "XC");
        worklistItem(dir, "item2", "PID200", "SVOBODA^JANA", "US");
        AEAddress mwl = new AEAddress("WLSCP", "127.0.0.1", tmp.peer("wlmscpfs", "-dfp", dir.getParent()));

        // Without a station AE or modality filter both items come back; the second search, with
        // CAMERA and US, keeps only the US item.
        List<Patient> all = ListMWLPatientsTask.search(mwl, null, null, false, true, null, true);
        assertEquals(2, all.size());
        assertEquals("PID100", all.get(0).getId());
        Study study = all.get(0).getChildren(Study.class).get(0);
        assertEquals("ACC-PID100", study.getAccessionNumber());
        assertEquals("Hand photo", study.getDescription());

        List<Patient> us = ListMWLPatientsTask.search(mwl, "CAMERA", "US", false, true, null, true);
        assertEquals(1, us.size());
        assertEquals("PID200", us.get(0).getId());
    }

    /** A worklist patient named name with one study, scheduled at yyyyMMddHHmmss or unscheduled (null). */
    private static Patient scheduled(String name, String dateTime) {
        // The study UID ends in the name's length (AAA 3, BB 2, C 1), so the patients differ;
        // "20240101120000" splits into date "20240101" and time "120000".
        Patient patient = new Patient();
        patient.setName(PN.parse(name));
        Study study = new Study("1.2.826.0.1.3680043.8.1053.3.76." + name.length());
        if (dateTime != null) {
            Attributes sps = new Attributes();
            sps.setString(Tag.ScheduledProcedureStepStartDate, VR.DA, dateTime.substring(0, 8));
            sps.setString(Tag.ScheduledProcedureStepStartTime, VR.TM, dateTime.substring(8));
            study.setExtra(sps);
        }
        patient.add(study);
        return patient;
    }

    @Test
    public void worklistDateSortPutsUnscheduledLast() {
        List<Patient> list = new ArrayList<Patient>();
        list.add(scheduled("AAA", "20240101120000"));
        list.add(scheduled("BB", null));
        list.add(scheduled("C", "20240101080000"));
        // C at 08:00 must come before AAA at 12:00, and BB, which has no scheduled step, must come
        // last.
        ListMWLPatientsTask.sort(list, false);
        assertEquals("C", list.get(0).getName().getFamily());
        assertEquals("AAA", list.get(1).getName().getFamily());
        assertEquals("BB", list.get(2).getName().getFamily());
    }

    @Test
    public void patientQueryFindsArchivedPatients() throws Exception {
        File db = tmp.newFolder("db");
        File cfg = tmp.newFile("dcmqrscp.cfg");
        PrintWriter w = new PrintWriter(cfg, "UTF-8");
        // The config defines one AE, ARCHIVE, storing into the db folder with read-write access
        // for any peer.
        w.println("MaxPDUSize = 16384\nMaxAssociations = 16\nHostTable BEGIN\nHostTable END\nVendorTable BEGIN\n"
                + "VendorTable END\nAETable BEGIN\nARCHIVE " + db + " RW (10, 1024mb) ANY\nAETable END");
        w.close();
        AEAddress archive = new AEAddress("ARCHIVE", "127.0.0.1", tmp.peer("dcmqrscp", "-c", cfg.getPath()));
        for (int i = 1; i <= 2; i++) {
            // Two instances with PIDs PID41 and PID42, sex F and UIDs that differ by i, each sent
            // with storescu before the query.
            File dcm = tmp.dump2dcm(tmp.getRoot(), "p" + i, "(0008,0016) UI 1.2.840.10008.5.1.4.1.1.77.1.4",
                    "(0008,0018) UI 1.2.826.0.1.3680043.8.1053.3.98.3" + i, "(0010,0010) PN PATIENT^NO" + i,
                    "(0010,0020) LO PID4" + i, "(0010,0040) CS F", "(0020,000d) UI 1.2.826.0.1.3680043.8.1053.3.98.1" + i,
                    "(0020,000e) UI 1.2.826.0.1.3680043.8.1053.3.98.2" + i);
            String out = tmp.run("storescu", "-aec", "ARCHIVE", "127.0.0.1", Integer.toString(archive.getPort()), dcm.getPath());
            assertTrue(out, out.startsWith("0\n"));
        }

        List<Patient> found = new ArrayList<Patient>();
        // The "PID4" prefix matches both archived patients, and the limit of 5 lets both through.
        PIDAutoCompleteImpl.searchPACS(found, "PID4", archive, 5);
        assertEquals(2, found.size());
        assertEquals("F", found.get(0).getSex());
        assertNotEquals(found.get(0).getId(), found.get(1).getId());

        // the limit cancels the query after the first match
        List<Patient> first = new ArrayList<Patient>();
        // With a limit of 1, the search stops after the first match and returns one patient.
        PIDAutoCompleteImpl.searchPACS(first, "PID4", archive, 1);
        assertEquals(1, first.size());
    }

    @Test
    public void apiLookupTakesAddressWithScheme() throws Exception {
        // Port 0 lets the server pick a free port; getListeningPort then gives the address the
        // lookup URL must name with its http scheme.
        PatientApiServer api = new PatientApiServer(0, getClass().getResourceAsStream("/patient-api.json"));
        api.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            List<Patient> found = new ArrayList<Patient>();
            PIDAutoCompleteImpl.searchAPI(found, "82", "http://127.0.0.1:" + api.getListeningPort() + "/patients", 5);
            assertEquals(1, found.size());
            assertEquals("826102/4321", found.get(0).getId());
        } finally {
            // Stopping in finally frees the server's port even when an assertion fails.
            api.stop();
        }
    }
}
