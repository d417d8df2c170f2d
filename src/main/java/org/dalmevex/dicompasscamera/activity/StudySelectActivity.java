package org.dalmevex.dicompasscamera.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.impl.StudyAdapter;

/**
 * Lists the studies of the worklist patient given in the "Patient" extra. A tap returns RESULT_OK
 * with the patient and the chosen study in the "Patient" and "Study" extras.
 */
public class StudySelectActivity extends ListActivity {

	private Patient patient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_study_select);
		patient = (Patient) getIntent().getSerializableExtra(Patient.class.getSimpleName());
		setListAdapter(new StudyAdapter(this, patient.getChildren(Study.class)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra(Patient.class.getSimpleName(), patient);
		data.putExtra(Study.class.getSimpleName(), (Study) getListAdapter().getItem(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
