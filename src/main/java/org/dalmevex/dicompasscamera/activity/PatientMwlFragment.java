/*
 * Lists patients from a DICOM Modality Worklist and lets the user choose one to record against.
 * refresh parses the worklist address, builds filters from config, and runs ListMWLPatientsTask,
 * which replaces the list adapter when it finishes. Clicking a patient with a single study calls
 * PatientActivity.patientSelected at once. With several studies, StudySelectActivity is opened,
 * and its result comes back through onActivityResult to the same call.
 */
package org.dalmevex.dicompasscamera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.ConnectionConfig;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.impl.PatientAdapter;
import org.dalmevex.dicompasscamera.impl.RefreshAnimation;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.task.ListMWLPatientsTask;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientMwlFragment extends TabListFragment {
	private final static Logger log = LoggerFactory.getLogger(PatientMwlFragment.class);
	
	private static final int REQUEST_STUDY_SELECTION = 1;	
	/**
	 * Read when each task is built, so changing it takes effect only at the next refresh.
	 */
	private boolean todayFilter = true;

	public boolean isTodayFilter() {
		return todayFilter;
	}
	
	public void setTodayFilter(boolean value) {
		todayFilter = value;
	}
	
	public void refresh(final Context context, final MenuItem refreshBtn, final Config config){
		
		AEAddress mwlAE;
		
		//Verify Modality Worklist address
		try{
			// An unparsable address is logged and null is handed to the task.
			mwlAE = AEAddress.parse(config.get(RemoteConfig.class).getMwl());
		}catch(IllegalArgumentException e){
			mwlAE = null;
			log.error("Illegal MWL address: " + config.get(RemoteConfig.class).getMwl());
		}
		
		final RefreshAnimation animation;
		Activity activity = getActivity();
		// getActivity is null when the fragment is not attached, and then the refresh runs without
		// the spinning button animation.
		if (activity != null){
			animation = new RefreshAnimation(activity, refreshBtn);
		}else{
			animation = null;
		}
		
		MetaDataConfig pdCfg = config.get(MetaDataConfig.class);
		ConnectionConfig connCfg = config.get(ConnectionConfig.class);
		RemoteConfig remCfg = config.get(RemoteConfig.class);
		
		// Each filter is passed as null when its config flag is off. A null status flag counts as
		// false.
		ListMWLPatientsTask mwlTask = 
				new ListMWLPatientsTask(pdCfg.getFilterToAET() ? connCfg.getAeTitle() : null, todayFilter, pdCfg.getFilterModality() ? pdCfg.getFilterModalityValue() : null, remCfg.getSortByName(), Boolean.TRUE.equals(pdCfg.getFilterByStatus())) { 
			
			@Override
			protected void onPreExecute() {				
				super.onPreExecute();
				if (animation != null) animation.start();
			}
			
			@Override
			protected void onPostExecute(List<Patient> patients) {
				
				// A null result is treated as a failed connection: the list is emptied and a toast
				// is shown.
				if (patients != null){
					setListAdapter(new PatientAdapter(context, patients));
				}else{
					setListAdapter(new PatientAdapter(context, new LinkedList<Patient>()));
					UIUtils.toast(context, R.string.connection_failed);
				}
				
				if (animation != null) animation.stop();
			}
			
		};
		
		mwlTask.execute(mwlAE);		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {		
		super.onListItemClick(l, v, position, id);
		
		Patient patient = ((PatientAdapter)getListAdapter()).getItem(position);
		
		List<Study> studies = patient.getChildren(Study.class);		
		
		if (studies.size() == 1){
			// if exactly one study is present, immediately begin recording
			((PatientActivity) getActivity()).patientSelected(patient, studies.get(0));
		} else if (patient.getChildrenCount(Study.class) > 1) {
			// if multiple studies are present, show selection list
			final Intent intent = new Intent(getActivity(), StudySelectActivity.class);
			// The patient travels as a serializable extra keyed by its class's simple name, and
			// the result is read back with the same keys for Patient and Study.
			intent.putExtra(Patient.class.getSimpleName(), patient);
			startActivityForResult(intent, REQUEST_STUDY_SELECTION);
			
		} else {
			// there should be no patients without studies
			throw new IllegalStateException("Patient with no studies should never occur");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed selections are ignored, so the user stays on the list.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_STUDY_SELECTION:
				((PatientActivity)getActivity()).patientSelected(
						(Patient)data.getSerializableExtra(Patient.class.getSimpleName()),
						(Study)data.getSerializableExtra(Study.class.getSimpleName()));
						break;
			}
		}
	}
}
