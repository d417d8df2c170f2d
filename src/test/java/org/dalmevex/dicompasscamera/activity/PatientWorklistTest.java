/*
 * Drives the patient screen's worklist tab against a worklist server started through the Dcmtk
 * rule. Three worklist files are written: two for one patient dated today and one for another
 * patient on a fixed past date. The test first sees only today's patient, then uses the today menu
 * item to show every date. It clicks the patient with two studies and completes the study
 * selection activity by hand. Finally it feeds that result back to the patient activity and checks
 * the imaging intent it starts.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dalmevex.dicompasscamera.Dcmtk;
import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Worklist tab against dcmtk's wlmscpfs: the today filter and its menu item, and a patient with two
 * studies goes through StudySelectActivity, and the chosen study goes on to imaging.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientWorklistTest {

    /**
     * Supplies the temporary folders, the dcmtk tool runs and the local AE that the test uses.
     */
    @Rule
    public Dcmtk tmp = new Dcmtk();

    /** A worklist file made by dump2dcm: one scheduled step of the patient on the date. */
    private void worklistItem(File dir, int n, String pid, String date, String description) throws Exception {
        // The accession number, study UID suffix, start time, step id and requested procedure id
        // all take n, so items 1 and 2 of one patient stay distinct studies. For n=2 the accession
        // number is ACC2, which the last assertion expects, and the start time is 080020.
        tmp.dump2dcm(dir, "item" + n + ".wl", "(0008,0005) CS [ISO_IR 192]\n(0008,0050) SH ACC" + n + "\n(0010,0010) PN Kral^" + pid + "\n"
                + "(0010,0020) LO " + pid + "\n(0010,0040) CS M\n(0020,000d) UI 1.2.826.0.1.3680043.8.1053.3.88." + n + "\n(0032,1060) LO X-ray\n"
                + "(0040,0100) SQ\n(fffe,e000) -\n(0008,0060) CS XC\n(0040,0001) AE CAMERA\n"
                + "(0040,0002) DA " + date + "\n(0040,0003) TM 0800" + n + "0\n"
                + "(0040,0007) LO " + description + "\n(0040,0009) SH SPS" + n + "\n(0040,0020) CS SCHEDULED\n"
                + "(fffe,e00d) -\n(fffe,e0dd) -\n(0040,1001) SH RP" + n);
    }

    /**
     * Returns the port that the rule's peer call reports for the started wlmscpfs, which becomes
     * the port part of the configured worklist address.
     */
    private int startWorklistServer() throws Exception {
        // The server is given the parent folder and serves the WLSCP subfolder, whose name matches
        // the called AE title in the address set below.
        File dir = tmp.newFolder("wlist", "WLSCP");
        // wlmscpfs serves a worklist folder only when it holds a lockfile.
        new File(dir, "lockfile").createNewFile();
        // Items 1 and 2 get today in the same yyyyMMdd form as the date values, so the today
        // filter keeps them; item 3's fixed date is left out by that filter.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        worklistItem(dir, 1, "PID777", today, "Knee photo");
        worklistItem(dir, 2, "PID777", today, "Hand photo");
        worklistItem(dir, 3, "PID888", "20200101", "Foot photo");
        return tmp.peer("wlmscpfs", "-dfp", dir.getParent());
    }

    /**
     * Polls for up to 60 seconds, sleeping 50 ms and then idling the main looper so posted UI work
     * such as setting the adapter runs. The closing assert reports the last count if the time runs
     * out.
     */
    private static void waitForList(PatientMwlFragment worklist, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while ((worklist.getListAdapter() == null || worklist.getListAdapter().getCount() != count) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, worklist.getListAdapter().getCount());
    }

    @Test
    public void worklistPatientWithTwoStudiesIsAskedForTheStudy() throws Exception {
        // All three settings are written before the activity is built, so its first worklist query
        // already uses this server.
        DicompassCamera app = (DicompassCamera) RuntimeEnvironment.getApplication();
        app.getConfig().get(RemoteConfig.class).setMwl("WLSCP@127.0.0.1:" + startWorklistServer());
        app.getConfig().get(MetaDataConfig.class).setUseWorklist(true);
        app.getConfig().get(CategConfig.class).setMode(CategConfig.MODE_MANUAL);
        // The app starts its DICOM service (the local AE) with itself; here on a free port.
        tmp.localAE();

        // setup() takes the activity through create, start and resume, so the pager's fragments
        // exist when they are fetched.
        PatientActivity activity = Robolectric.buildActivity(PatientActivity.class).setup().get();
        PatientMwlFragment worklist = (PatientMwlFragment) activity.mSectionsPagerAdapter.getFragment(0);
        // Only PID777 has steps today, and its two steps form one patient row, so the count is 1.
        waitForList(worklist, 1); // today's
        // After this click the count rises to 2, because the past-dated PID888 now shows too.
        shadowOf(activity).clickMenuItem(R.id.action_today);
        waitForList(worklist, 2); // any date, sorted by date
        // PID888's older date puts it first, so PID777 sits at position 1.
        assertEquals("PID777", ((Patient) worklist.getListAdapter().getItem(1)).getId());
        // A null view with position 1 and id 1 runs the list's item click handler as a tap would.
        worklist.getListView().performItemClick(null, 1, 1);

        // Because the patient has two studies, the click starts StudySelectActivity for a result
        // instead of going straight to imaging.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(StudySelectActivity.class.getName(), request.getComponent().getClassName());
        // Robolectric only records started activities, so the selection screen is built by hand
        // from the recorded intent.
        StudySelectActivity select = Robolectric.buildActivity(StudySelectActivity.class, request).setup().get();
        ListView studies = select.getListView();
        assertEquals(2, studies.getCount());
        // The order of the two studies is not asserted, so the hand study's position is looked up:
        // 0 if it comes first, otherwise 1.
        int hand = "Hand photo".equals(((Study) studies.getItemAtPosition(0)).getDescription()) ? 0 : 1;
        studies.performItemClick(null, hand, hand);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // Passing the selection's result intent back to the patient activity plays the part of the
        // returned result, and the patient activity then starts imaging.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        Intent imaging = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientImagesActivity.class.getName(), imaging.getComponent().getClassName());
        assertEquals("PID777", ((Patient) imaging.getSerializableExtra("Patient")).getId());
        Study study = (Study) imaging.getSerializableExtra("Study");
        assertEquals("Hand photo", study.getDescription());
        // ACC2 is item 2's accession number, so the study carried to imaging is the one picked,
        // not the knee step.
        assertEquals("ACC2", study.getAccessionNumber());
    }
}
