/*
 * Robolectric tests of PatientActivity, which collects a patient and passes it to the next screen.
 * setUp takes the application's MetaDataConfig and switches categorisation to manual mode, so
 * confirm normally starts PatientImagesActivity with the patient as the "Patient" extra. Each test
 * changes meta before opening the screen, because the screen reads these settings when it is
 * built. The tests cover required fields, parsing the ID into sex and birth date, handing the
 * patient on after recreation in wizard mode, autocomplete that merges saved patients with a local
 * HTTP patient API, and filling the ID from a barcode scan result.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.sql.Connection;

import fi.iki.elonen.NanoHTTPD;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.dalmevex.dicompasscamera.impl.SaveData;
import org.dalmevex.dicompasscamera.stub.PatientApiServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Patient selection: manual entry, birth number, autocomplete from saved patients and the patient
 * API, barcode.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientActivityTest {

    /**
     * The same application instance supplies the config, the package manager and the popups that
     * the tests inspect.
     */
    private DicompassCamera app;
    /**
     * This is the live metadata config; a setting changed here holds for screens opened afterwards
     * in the same test.
     */
    private MetaDataConfig meta;

    @Before
    public void setUp() {
        app = (DicompassCamera) RuntimeEnvironment.getApplication();
        meta = app.getConfig().get(MetaDataConfig.class);
        // Manual mode skips categorisation, so confirm goes straight to imaging. Only the
        // recreation test switches it back to wizard mode.
        app.getConfig().get(CategConfig.class).setMode(CategConfig.MODE_MANUAL);
    }

    /** Opens the patient screen the way the home screen's start button does. */
    private PatientActivity openPatientActivity() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.start_btn).performClick();
        // Going through the home button gives the patient screen the same intent it gets in real
        // use.
        Intent intent = shadowOf(home).getNextStartedActivity();
        PatientActivity activity = Robolectric.buildActivity(PatientActivity.class, intent).setup().get();
        // Work the screen posts while it is created is run here, before the tests fill in fields.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void manualEntryChecksRequiredFieldsAndHandsOnThePatient() {
        meta.setRequireFamilyName(true);
        PatientActivity activity = openPatientActivity();
        ((EditText) activity.findViewById(R.id.patient_id)).setText("P1234");

        // The family name is required but still empty, so confirm must only show the fill_required
        // toast and start nothing.
        activity.findViewById(R.id.confirm_btn).performClick();
        assertEquals(activity.getString(R.string.fill_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.patient_fname)).setText("Kral");
        activity.findViewById(R.id.confirm_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientImagesActivity.class.getName(), next.getComponent().getClassName());
        Patient patient = (Patient) next.getSerializableExtra("Patient");
        assertEquals("P1234", patient.getId());
        assertEquals("Kral", patient.getName().getFamily());
        assertEquals("O", patient.getSex()); // MetaDataConfig.defaultSex
    }

    @Test
    public void birthNumberFillsSexAndBirthDate() {
        // The sex and birth date are filled as the ID text is set; no confirm is needed.
        meta.setParseRC(true);
        PatientActivity activity = openPatientActivity();
        ((EditText) activity.findViewById(R.id.patient_id)).setText("826102/4321");

        assertEquals(1, ((Spinner) activity.findViewById(R.id.patient_sex)).getSelectedItemPosition()); // "F" in "MFO"
        assertTrue(((CheckBox) activity.findViewById(R.id.birth_date_switch)).isChecked());
        DatePicker birthDate = (DatePicker) activity.findViewById(R.id.birth_date);
        assertEquals(1982, birthDate.getYear());
        // DatePicker months start at zero, so 10 means November.
        assertEquals(10, birthDate.getMonth());
        assertEquals(2, birthDate.getDayOfMonth());
    }

    @Test
    public void requiredBirthDateStaysOnForAnIdThatIsNoBirthNumber() {
        meta.setParseRC(true);
        // The ID P1234 gives no date to parse, yet confirm still proceeds. The required birth date
        // therefore counts as filled without parsing.
        meta.setRequireBirthDate(true);
        PatientActivity activity = openPatientActivity();
        ((EditText) activity.findViewById(R.id.patient_id)).setText("P1234");
        activity.findViewById(R.id.confirm_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientImagesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void recreatedScreenStillHandsThePatientOnAfterTheCategory() {
        // Wizard mode makes confirm start categorisation for a result, and the patient has to wait
        // there until the category returns.
        app.getConfig().get(CategConfig.class).setMode(CategConfig.MODE_WIZARD);
        ActivityController<PatientActivity> controller = Robolectric.buildActivity(PatientActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.patient_id)).setText("P77");
        controller.get().findViewById(R.id.confirm_btn).performClick();
        Intent categ = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        controller.recreate(); // e.g. the device turns while the categories are shown
        // The result reaches the new instance created by recreate(), so the pending patient has to
        // survive the recreation.
        shadowOf(controller.get()).receiveResult(categ, Activity.RESULT_OK,
                new Intent().putExtra("description", "Hand").putExtra("body-part", "HAND"));
        Intent imaging = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("P77", ((Patient) imaging.getSerializableExtra("Patient")).getId());
        assertEquals("HAND", imaging.getStringExtra("body-part"));
    }

    @Test
    public void savedAndApiPatientsAppearInTheAutocompleteAndFillTheForm() throws Exception {
        Patient saved = new Patient();
        saved.setId("820101/0001");
        saved.setName(PN.parse("Local^Anna"));
        Connection conn = DBConn.getConnection();
        try {
            // The patient is stored through SaveData with a new study UID, so it exists in the
            // local database for the autocomplete.
            new SaveData(saved, new Study(UIDGenerator.getInstance().generate()), "Hand", null, app.getConfig()).save(conn);
        } finally {
            DBConn.close(conn);
        }
        // Port 0 lets the server choose a free port, which is read back with getListeningPort().
        // The responses come from the patient-api.json test resource.
        PatientApiServer api = new PatientApiServer(0, getClass().getResourceAsStream("/patient-api.json"));
        api.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            meta.setSearchViaApi(true);
            // The address is given as host:port/path, with no scheme.
            meta.setApiServer("127.0.0.1:" + api.getListeningPort() + "/patients");
            PatientActivity activity = openPatientActivity();
            AutoCompleteTextView patientId = (AutoCompleteTextView) activity.findViewById(R.id.patient_id);
            // The prefix "82" matches the saved patient and the API patient alike.
            patientId.setText("82");

            // The suggestions come from background lookups, so the test polls for up to 60 seconds
            // and runs the main looper each time so their results reach the adapter.
            long end = System.currentTimeMillis() + 60000;
            while (patientId.getAdapter().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ListAdapter suggestions = patientId.getAdapter();
            assertEquals(2, suggestions.getCount());
            // The saved patient is listed first and the API result after it.
            assertEquals("820101/0001", ((Patient) suggestions.getItem(0)).getId());
            assertEquals("826102/4321", ((Patient) suggestions.getItem(1)).getId());

            patientId.showDropDown();
            ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
            // A real row view for position 1 is passed so the dropdown's item handler can read it.
            // Picking the API patient fills the ID, family name, sex and birth year below.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            assertEquals("826102/4321", patientId.getText().toString());
            assertEquals("Dvorakova", ((EditText) activity.findViewById(R.id.patient_fname)).getText().toString());
            assertEquals(1, ((Spinner) activity.findViewById(R.id.patient_sex)).getSelectedItemPosition());
            assertEquals(1982, ((DatePicker) activity.findViewById(R.id.birth_date)).getYear());
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            api.stop();
        }
    }

    /**
     * A resolve entry for the SCAN action with the default category makes that intent resolve in
     * Robolectric's package manager, so the barcode button can start it.
     */
    private void installScanner() {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    @Test
    public void scanResultFillsThePatientId() {
        meta.setScanPidPrefix("HIS");
        installScanner();
        PatientActivity activity = openPatientActivity();

        activity.findViewById(R.id.barcodeBtn).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "12345"));
        // The configured prefix is placed before the scanned text: "HIS" + "12345" = "HIS12345".
        assertEquals("HIS12345", ((EditText) activity.findViewById(R.id.patient_id)).getText().toString());
    }

    @Test
    public void requiredBirthDateStaysOnAfterAScan() {
        // The test passes if confirm reaches imaging after the scan fills the ID, even though the
        // birth date is required.
        meta.setRequireBirthDate(true);
        installScanner();
        PatientActivity activity = openPatientActivity();

        activity.findViewById(R.id.barcodeBtn).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "12345"));
        activity.findViewById(R.id.confirm_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientImagesActivity.class.getName(), next.getComponent().getClassName());
    }
}
