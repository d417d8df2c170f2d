/*
 * Lets the user choose a patient and study, then drives the capture workflow through
 * sub-activities. listTabs builds a worklist tab and/or a manual-entry tab from metadata settings.
 * The refresh and today menu items act on a worklist fragment and are shown only for one.
 * patientSelected stores the choice and, depending on the categorisation mode, opens the category
 * wizard, the tags screen or the imaging screen directly. onActivityResult feeds the description
 * and body part from those screens into the imaging screen. The stored patient and study are
 * shared across these steps and saved with the instance state.
 */
package org.dalmevex.dicompasscamera.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.dalmevex.dicompasscamera.impl.Tab;
import org.dalmevex.license.License;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_patient)
public class PatientActivity extends TabActivity implements ActionBar.TabListener {
    public static final String OTHER_BODY_PART = "other-body-part";
    /**
     * Request codes that onActivityResult uses to tell which sub-activity answered.
     */
    private static final int REQUEST_IMAGING = 2;
    private static final int REQUEST_CATEG = 3;
    private static final int REQUEST_TAGS = 4;
    /**
     * Held between patientSelected and the sub-activity results, because those results arrive in a
     * separate callback.
     */
    private Patient selectedPatient;
    private Study selectedStudy;

    private static final Logger log = LoggerFactory.getLogger(PatientActivity.class);

    /**
     * Set in onCreateOptionsMenu and null before it; updateRefreshBtnVisibility checks for that.
     */
    private MenuItem refreshBtn, todayBtn;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_patient, menu);
        setMenuIcon(menu, R.id.action_refresh, R.string.fa_refresh, getResources().getColor(R.color.actionbar_fg));
        refreshBtn = menu.findItem(R.id.action_refresh);

        todayBtn = menu.findItem(R.id.action_today);

        // Sets the initial visibility for the first tab, since a tab may already have been
        // selected before the menu existed.
        updateRefreshBtnVisibility(0);

        return true;
    }

    private void updateTodayButtonTitle(boolean filter) {
        todayBtn.setTitle(getString(filter ? R.string.today : R.string.any_date));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        Fragment pagerFrag = null;
        // Menu actions target only the fragment at position 0. That is the worklist whenever it is
        // enabled, because listTabs adds it first. With no tabs, nothing is handled here.
        if (mSectionsPagerAdapter.getCount() > 0)
            pagerFrag = mSectionsPagerAdapter.getFragment(0);

        if (pagerFrag instanceof PatientMwlFragment) {
            int id = item.getItemId();
            if (id == R.id.action_refresh) {
                ((PatientMwlFragment)pagerFrag).refresh(this, refreshBtn, ((DicompassCamera)getApplication()).getConfig());
                result = true;
            } else if (id == R.id.action_today) {
                // Toggles the date filter, relabels the button to match, then re-queries the
                // worklist with the new filter.
                boolean dateFilter = !((PatientMwlFragment)pagerFrag).isTodayFilter();
                updateTodayButtonTitle(dateFilter);
                ((PatientMwlFragment)pagerFrag).setTodayFilter(dateFilter);
                ((PatientMwlFragment)pagerFrag).refresh(this, refreshBtn, ((DicompassCamera)getApplication()).getConfig());
                result = true;
            }
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected Tab[] listTabs() {
        Config config = ((DicompassCamera)getApplication()).getConfig();
        final MetaDataConfig mcfg = config.get(MetaDataConfig.class);

        List<Tab> tabs = new ArrayList<>();

        if (mcfg.getUseWorklist()) {
            // The anonymous subclass applies the configured date filter to each new worklist
            // fragment and loads it right away.
            tabs.add(new Tab(R.string.worklist, PatientMwlFragment.class) {
                @Override
                public void onTabCreation(Fragment fragment) {
                    super.onTabCreation(fragment);

                    ((PatientMwlFragment)fragment).setTodayFilter(mcfg.getFilterToDate());
                    ((PatientMwlFragment)fragment).refresh(PatientActivity.this, refreshBtn, ((DicompassCamera)PatientActivity.this.getApplication()).getConfig());
                }
            });
        }
        if (mcfg.getAllowManual())
            tabs.add(new Tab(R.string.manual_entry, PatientManualFragment.class));

        // Empty when neither worklist nor manual entry is enabled.
        return tabs.toArray(new Tab[tabs.size()]);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        super.onTabSelected(tab, fragmentTransaction);
        updateRefreshBtnVisibility(tab.getPosition());
    }

    private void updateRefreshBtnVisibility(int pos) {
        // Both items show only when the tab at pos exists and holds a worklist fragment; the today
        // title then mirrors that fragment's filter.
        if (refreshBtn != null)
            refreshBtn.setVisible(mSectionsPagerAdapter.getCount() > pos && mSectionsPagerAdapter.getFragment(pos) instanceof PatientMwlFragment);

        if (todayBtn != null) {
            todayBtn.setVisible(mSectionsPagerAdapter.getCount() > pos && mSectionsPagerAdapter.getFragment(pos) instanceof PatientMwlFragment);
            if (todayBtn.isVisible())
                updateTodayButtonTitle(((PatientMwlFragment)mSectionsPagerAdapter.getFragment(pos)).isTodayFilter());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The activity may be recreated while a sub-activity is open, and its result still needs
        // the chosen patient and study.
        outState.putSerializable(Patient.class.getSimpleName(), selectedPatient);
        outState.putSerializable(Study.class.getSimpleName(), selectedStudy);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedPatient = (Patient) savedInstanceState.getSerializable(Patient.class.getSimpleName());
        selectedStudy = (Study) savedInstanceState.getSerializable(Study.class.getSimpleName());
    }

    public void patientSelected(Patient patient, Study study) {
        selectedPatient = patient;
        selectedStudy = study;
        CategConfig categConfig = ((DicompassCamera)getApplication()).getConfig().get(CategConfig.class);
        OutputDataConfig outConfig = ((DicompassCamera)getApplication()).getConfig().get(OutputDataConfig.class);

        switch(categConfig.getMode()) {
            case CategConfig.MODE_WIZARD: {
                Intent intent = new Intent(this, CategActivity.class);
                // A null sex, or one not found in "MFO", falls back to "M" for the wizard.
                intent.putExtra("sex", (patient.getSex() != null && "MFO".contains(patient.getSex())) ? patient.getSex() : "M");
                startActivityForResult(intent, REQUEST_CATEG);
                break;
            }
            case CategConfig.MODE_TAGS: {
                Intent intent = new Intent(this, TagsActivity.class);
                startActivityForResult(intent, REQUEST_TAGS);
                break;
            }
            // Without a categorisation step, the configured series description is used, and it is
            // copied to the study when that option is on.
            default:
                if (cloneSeriesDescription())
                    study.setDescription(outConfig.getSeriesDescription());

                startImageActivity(patient, study, outConfig.getSeriesDescription(), null);
                break;
        }
    }

    /**
     * Sends patient, study, description and body part to the imaging screen; bodyPart is null
     * except on the wizard path.
     */
    private void startImageActivity(Patient patient, Study study, String description, String bodyPart) {
        CameraConfig cfg=((DicompassCamera)getApplication()).getConfig().get(CameraConfig.class);
        // Camera type 2 needs a license whose "recorder" value is 1. Otherwise a dialog is shown
        // and imaging is not started.
        if(cfg.getCameraType()==2){
            License lic=((DicompassCamera)getApplication()).getLicense();
            // Comparing from Integer.valueOf(1) avoids unboxing the license value, so a null value
            // simply fails the check.
            if(lic==null || ! Integer.valueOf(1).equals(lic.getInteger("recorder"))){
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.rec_licence_need))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create().show();
                return;
            }
        }
        Intent intent = new Intent(this, PatientImagesActivity.class);
        intent.putExtra(Patient.class.getSimpleName(), patient);
        intent.putExtra(Study.class.getSimpleName(), study);
        intent.putExtra("description", description);
        intent.putExtra("body-part", bodyPart);
        startActivityForResult(intent, REQUEST_IMAGING);
    }

    private boolean cloneSeriesDescription() {
        Boolean cloneSeriesDescr = ((DicompassCamera)getApplication()).getConfig().get(OutputDataConfig.class).getStudyDescrSameAsSeries();
        // A missing setting counts as false.
        return (cloneSeriesDescr != null && cloneSeriesDescr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CategConfig categConfig = ((DicompassCamera)getApplication()).getConfig().get(CategConfig.class);

        // Cancelled results are ignored, leaving this screen on the patient choice.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CATEG:
                    if (cloneSeriesDescription())
                        selectedStudy.setDescription(data.getStringExtra("description"));

                    // The wizard returns both a description and a body part; the tags screen below
                    // returns only a description.
                    startImageActivity(selectedPatient, selectedStudy, data.getStringExtra("description"), data.getStringExtra("body-part"));
                    break;

                case REQUEST_TAGS:
                    if (cloneSeriesDescription())
                        selectedStudy.setDescription(data.getStringExtra("description"));

                    startImageActivity(selectedPatient, selectedStudy, data.getStringExtra("description"), null);
                    break;

                case REQUEST_IMAGING:
                    // In wizard mode the imaging screen can ask for another body part. The wizard
                    // then reopens for the same patient and study instead of finishing.
                    if (categConfig.getMode() == CategConfig.MODE_WIZARD && data.getBooleanExtra(OTHER_BODY_PART, false)) {
                        Intent intent = new Intent(PatientActivity.this, CategActivity.class);
                        intent.putExtra("sex", (selectedPatient.getSex() != null && "MFO".contains(selectedPatient.getSex())) ? selectedPatient.getSex() : "M");
                        startActivityForResult(intent, REQUEST_CATEG);

                        // Optionally puts a fresh UID on the shared study object, which the
                        // REQUEST_CATEG branch then passes on to the next imaging session.
                        if (((DicompassCamera)getApplication()).getConfig().get(MetaDataConfig.class).getNewStudyUID())
                            selectedStudy.setUid(UIDGenerator.getInstance().generate());
                    } else {
                        // Otherwise the workflow is complete and success is reported to the
                        // caller.
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;

                default: break;
            }
        }
    }
}
