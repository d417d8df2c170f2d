/*
 * Builds a manual patient entry form whose shown and required fields come from MetaDataConfig and
 * OutputDataConfig, which are read once in onViewCreated. The patient ID can be typed, chosen from
 * autocomplete suggestions, or filled by a barcode scan that returns through onActivityResult.
 * Both suggestions and scans go through selectPatient to fill the other fields. When RC parsing or
 * slash insertion is on, a TextWatcher on the ID field rewrites the text and derives sex and birth
 * date from it. On confirm, the required fields are checked, then createPatient and createStudy
 * turn the form into a Patient and a new Study for PatientActivity.
 */
package org.dalmevex.dicompasscamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.dalmevex.dicompasscamera.impl.PIDAutoComplete;
import org.dalmevex.dicompasscamera.impl.PIDQuery;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.ui.ButtonAwesome;
import org.dalmevex.dicompasscamera.util.ParserUtils;
import org.dalmevex.dicompasscamera.util.RC;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class PatientManualFragment extends TabFragment {

	private final static Logger log = LoggerFactory.getLogger(PatientManualFragment.class);
	
	//List of possible gender values for spinner value translation
	private final static String genders = "MFO";
			
	@InjectView(R.id.confirm_btn) Button confirmBtn;	
	@InjectView(R.id.barcodeBtn) ButtonAwesome barcodeBtn;		
	
	@InjectView(R.id.req_bdate) TextView reqBDate;
	@InjectView(R.id.birth_date) DatePicker birthDate;
	@InjectView(R.id.birth_date_switch) CheckBox birthDateSwitch;
	@InjectView(R.id.patient_id) AutoCompleteTextView patientId;	
	
	@InjectView(R.id.req_fname) TextView reqFName;
	@InjectView(R.id.patient_fname) EditText familyName;
	
	@InjectView(R.id.req_gname) TextView reqGName;
	@InjectView(R.id.patient_gname) EditText givenName;
	
	@InjectView(R.id.req_mname) TextView reqMName;
	@InjectView(R.id.patient_mname) EditText middleName;
	
	@InjectView(R.id.req_sex) TextView reqSex;
	@InjectView(R.id.patient_sex) Spinner patientSex;
	
	@InjectView(R.id.req_accno) TextView reqAccno;
	@InjectView(R.id.accno) EditText accNo;
	
	@InjectView(R.id.study) Spinner study;
	
	/**
	 * Both are set in onViewCreated and then read by the click handlers, the ID watcher,
	 * createPatient and createStudy, so none of those may run before onViewCreated.
	 */
	private MetaDataConfig patCfg;
	private OutputDataConfig outCfg;
	
	/**
	 * Null unless search via API is enabled; together with autocompleteAE it decides whether
	 * suggestions and scan lookups happen at all.
	 */
	private String autocompleteApi;
	private AEAddress autocompleteAE;
	/**
	 * Stays null when neither the archive nor the API search is configured, so every use checks it
	 * first.
	 */
	private PIDAutoComplete autocomplete;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_patient_manual, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs first; the injected view fields are used below.
		super.onViewCreated(view, savedInstanceState);
		
		Config config = ((DicompassCamera) getActivity().getApplication()).getConfig();
		
		patCfg = config.get(MetaDataConfig.class);
		outCfg = config.get(OutputDataConfig.class);	
		
		autocompleteApi = patCfg.getSearchViaApi() ? patCfg.getApiServer() : null;
		// Null unless manual archive search is enabled, in which case the archive string from
		// RemoteConfig is parsed into an AE address.
		autocompleteAE = patCfg.getManualSearchInArchive() ? ParserUtils.parseAEAddress(config.get(RemoteConfig.class).getArchive()) : null;
		
		if (autocompleteAE != null || autocompleteApi != null){
			//Initialize autocomplete feature for patient id field
			autocomplete = new PIDAutoComplete(getActivity(), patientId, autocompleteAE, autocompleteApi);
			// Picking a suggestion fills the whole form from that Patient, not just the ID field.
			patientId.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {				
					selectPatient((Patient)parent.getItemAtPosition(position));
				}
			});
		}	
		
		//PID field will be numeric only if patCfg.getPatientIdNumeric() is set
		if (patCfg.getPatientIdNumeric()) patientId.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		//Hide fields according to configuration
		view.findViewById(R.id.bdate_group).setVisibility(patCfg.getShowBirthDate() ? View.VISIBLE : View.GONE);
		// Hidden (GONE) fields still exist, but createPatient leaves hidden name parts and sex
		// unset, so anything left in them is not used.
		view.findViewById(R.id.fname_group).setVisibility(patCfg.getShowFamilyName() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.gname_group).setVisibility(patCfg.getShowGivenName() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.mname_group).setVisibility(patCfg.getShowMiddleName() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.sex_group).setVisibility(patCfg.getShowSex() ? View.VISIBLE : View.GONE);	
		view.findViewById(R.id.accno_group).setVisibility(patCfg.getShowAccNo() ? View.VISIBLE : View.GONE);
		
		//Set required fields according to configuration
		reqBDate.setVisibility(patCfg.getRequireBirthDate() ? View.VISIBLE : View.INVISIBLE);
		// INVISIBLE rather than GONE keeps the marker's space in the layout whether or not the
		// field is required.
		reqFName.setVisibility(patCfg.getRequireFamilyName() ? View.VISIBLE : View.INVISIBLE);
		reqGName.setVisibility(patCfg.getRequireGivenName() ? View.VISIBLE : View.INVISIBLE);
		reqMName.setVisibility(patCfg.getRequireMiddleName() ? View.VISIBLE : View.INVISIBLE);
		reqAccno.setVisibility(patCfg.getRequireAccNo() ? View.VISIBLE : View.INVISIBLE);
		
		//Select default gender in the spinner, which needs its values first
		UIUtils.setBasicSpinner(patientSex, getActivity(), R.array.genders);	
		// The spinner position is taken to be the letter's index in genders, so a default of "F"
		// selects position 1 and "O" selects position 2.
		patientSex.setSelection(genders.indexOf(patCfg.getDefaultSex()));
		
		// When a birth date is required the switch is hidden and forced on, so the confirm check
		// on it always passes and createPatient always reads the picker.
		if (patCfg.getRequireBirthDate()){
			birthDate.setVisibility(View.VISIBLE);
			birthDateSwitch.setVisibility(View.GONE);
			birthDateSwitch.setChecked(true);
		}else{
			// When the birth date is optional, it starts unset and the picker appears only once
			// the user ticks the switch.
			birthDate.setVisibility(View.GONE);
			birthDateSwitch.setChecked(false);			
			//birth date picker is shown only when the check box is checked
			UIUtils.hideCheckBox(birthDateSwitch, birthDate);
		}
				
		// The patient ID is always required. Every other field counts only if its require flag is
		// set; for example, with getRequireFamilyName false the family-name clause is true even
		// when the field is empty. For birth date, the check is on the switch state, not on a
		// chosen date.
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//Check for required fields
				if (
					patientId.getText().length() > 0 && 
					(!patCfg.getRequireBirthDate() || birthDateSwitch.isChecked()) && 
					(!patCfg.getRequireFamilyName() || familyName.getText().length() > 0) &&
					(!patCfg.getRequireGivenName() || givenName.getText().length() > 0) && 
					(!patCfg.getRequireMiddleName() || middleName.getText().length() > 0) &&
					(!patCfg.getRequireAccNo() || accNo.getText().length() > 0)		
				){
					((PatientActivity) getActivity()).patientSelected(createPatient(), createStudy());					
				}else{
					// Nothing is created or passed on; the user stays on the form.
					UIUtils.toast(getActivity(), R.string.fill_required);
				}
			}
		});
		
		//Initialize barcode scanning
		barcodeBtn.setOnClickListener(new View.OnClickListener() {			
			// The integrator is built with this fragment, so the scan result arrives in this
			// fragment's onActivityResult. The yes/no/message/title strings are used by ZXing's
			// prompt to install a scanner app when none is present.
			@Override
			public void onClick(View view) {
				//Create integrator
				IntentIntegrator scanIntegrator = new IntentIntegrator(PatientManualFragment.this);
				//Set dialog messages to translated strings.
				scanIntegrator.setButtonYesByID(R.string.yes);
				scanIntegrator.setButtonNoByID(R.string.no);
				scanIntegrator.setMessageByID(R.string.bs_message);
				scanIntegrator.setTitleByID(R.string.bs_install);
				
				//Start scanning
				scanIntegrator.initiateScan();
			}
		});	
		
		// Boolean.TRUE.equals treats a null setting as off, and the watcher is installed only when
		// at least one of the two options is on.
		if (Boolean.TRUE.equals(patCfg.getParseRC()) || Boolean.TRUE.equals(patCfg.getAddRCSlashWhileTyping()))
			initPatientIdField();
		
		// The study spinner is shown and filled only when study descriptions are not taken from
		// the series, meaning the flag is null or false.
		view.findViewById(R.id.study_group).setVisibility(outCfg.getStudyDescrSameAsSeries() == null || !outCfg.getStudyDescrSameAsSeries() ? View.VISIBLE : View.GONE);		
		
		// Descriptions are split on semicolons, so "Wound;Skin" gives two choices. createStudy
		// checks the same condition before reading the selection.
		if (outCfg.getStudyDescrSameAsSeries() == null || !outCfg.getStudyDescrSameAsSeries())
			UIUtils.setBasicSpinner(study, getActivity(), outCfg.getStudyDescriptions().split(";"));		
	}	
	
	/**
	 * Resets ID, sex, names and the birth-date switch to their defaults. The switch goes back to
	 * checked only when a birth date is required.
	 */
	private void clearPatient(){
		patientId.setText("");
		patientSex.setSelection(genders.indexOf(patCfg.getDefaultSex()));
		familyName.setText("");
		givenName.setText("");
		middleName.setText("");
		birthDateSwitch.setChecked(patCfg.getRequireBirthDate());
	}
	
	/**
	 * Selects patient to the UI
	 * @param pat
	 */
	private void selectPatient(Patient pat){
		
		// A null patient, such as a lookup with no match, clears the form instead.
		if (pat != null){
			patientId.setText(pat.getId());
			// A patient without a sex falls back to the configured default letter before it is
			// mapped to a spinner position.
			patientSex.setSelection(genders.indexOf(pat.getSex() != null ? pat.getSex(): patCfg.getDefaultSex()));
			familyName.setText(pat.getName().getFamily());
			givenName.setText(pat.getName().getGiven());
			middleName.setText(pat.getName().getMiddle());						
			// Checked if a birth date is required or the patient has one, so a known date is
			// always sent on confirm.
			birthDateSwitch.setChecked(patCfg.getRequireBirthDate() || pat.getBirthDate() != null);	
			// Without a birth date the picker keeps whatever date it showed before.
			if (pat.getBirthDate() != null) {			
				Calendar cal = Calendar.getInstance();
				cal.setTime(pat.getBirthDate());
				// Calendar.MONTH and DatePicker both count months from zero, so the value passes
				// through unchanged.
				birthDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
		}else{
			clearPatient();
		}
	}
	
	/**
	 * Create patient from UI elements
	 * @return patient
	 */
	private Patient createPatient(){

		Patient pat = new Patient();
		
		// The switch, not the field's visibility, decides whether a birth date is sent.
		if (birthDateSwitch.isChecked()){
			// Only year, month and day are replaced, so the resulting Date keeps the current time
			// of day.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, birthDate.getYear());
			cal.set(Calendar.MONTH, birthDate.getMonth());
			cal.set(Calendar.DAY_OF_MONTH, birthDate.getDayOfMonth());	
			pat.setBirthDate(cal.getTime());
		}else{
			pat.setBirthDate(null);
		}
			
		pat.setId(patientId.getText().toString());
		
		// Maps the spinner position back to a letter, for example position 0 gives "M". Sex stays
		// unset when the field is hidden.
		if (patCfg.getShowSex()) pat.setSex(Character.toString(genders.charAt(patientSex.getSelectedItemPosition())));
		
		pat.setIssuerOfPid(patCfg.getIssuerOfPid());
		
		PN pn = new PN();
		
		// Only shown name parts are copied into the PN; hidden ones remain unset.
		if (patCfg.getShowFamilyName()) pn.setFamily(familyName.getText().toString());
		if (patCfg.getShowGivenName()) pn.setGiven(givenName.getText().toString());
		if (patCfg.getShowMiddleName()) pn.setMiddle(middleName.getText().toString());
		
		pat.setName(pn);		
		
		return pat;
	}
	
	/**
	 * Create study from UI elements
	 * @return study
	 */
	private Study createStudy(){
		
		// Each confirm creates a new study dated now with a freshly generated UID.
		Study stu = new Study();
		stu.setDate(new Date());
		stu.setUid(UIDGenerator.getInstance().generate());
		
		if (outCfg.getStudyDescrSameAsSeries() == null || !outCfg.getStudyDescrSameAsSeries())
			stu.setDescription(study.getSelectedItem().toString());		
		
		if (accNo.getText().length() > 0) {			
			stu.setAccessionNumber(accNo.getText().toString());		
		}else{
			// An empty accession number is replaced by "DC" followed by a generated ID, so the
			// study always has one.
			stu.setAccessionNumber("DC" + UIDGenerator.getInstance().generateId());
		}
		
		return stu;
	}
	
	/**
	 * Initializes RC parsing
	 */
	private void initPatientIdField(){
				
		// lastText holds the ID text seen on the previous change and is used to tell one-by-one
		// typing from a pasted or scanned value.
		final TextWatcher textWatcher = new TextWatcher() {
			
			String lastText;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {		
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {		
			}
			
			@Override
			public void afterTextChanged(Editable s) {
						
				String pid = s.toString();
				
				//We have to differentiate between gradually typing in the value and
				//value entered via barcode scanning or manually copied from another source
				if (Boolean.TRUE.equals(patCfg.getAddRCSlashWhileTyping()) && pid.matches("^[0-9]{6}$") && (lastText == null || lastText.length() == 5)){					
					// The listener is removed around setText so that the change does not re-enter
					// afterTextChanged, then added back. Example: with "12345" typed (lastText
					// length 5), typing "6" gives "123456", which becomes "123456/" with the
					// cursor at 7.
					patientId.removeTextChangedListener(this);
					patientId.setText(pid + "/");					
					patientId.setSelection(pid.length() + 1);
					patientId.addTextChangedListener(this);					
				}
				
				if (Boolean.TRUE.equals(patCfg.getParseRC())){
					
					// Non-digits are stripped before parsing, so "123456/7890" is parsed as
					// "1234567890".
					RC rc = new RC(s.toString().replaceAll("[^0-9]+", ""));

					if (rc.isValid()){
						// A valid RC supplies the sex letter and the birth date, and each one is
						// applied only if its field is shown.
						if (patCfg.getShowSex()) patientSex.setSelection(genders.indexOf(rc.getSex()));
						if (patCfg.getShowBirthDate()) { 
							Calendar cal = Calendar.getInstance();
							cal.setTime(rc.getBirthDate());
							birthDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));	
							// Ticking the switch makes createPatient send the derived date.
							birthDateSwitch.setChecked(true);
						}
					}else{
						if (patCfg.getShowBirthDate()) birthDateSwitch.setChecked(patCfg.getRequireBirthDate());							
						// An id that is not a valid RC resets sex to "O" and clears the birth date
						// switch unless a birth date is required, so values from an earlier valid RC
						// do not stay in the form.
						if (patCfg.getShowSex()) patientSex.setSelection(genders.indexOf("O"));
					}
				}
				
				// Records the unslashed value, so it can be compared on the next change.
				lastText = pid;
							
			}
		};
		
		patientId.addTextChangedListener(textWatcher);
		
	}
	
	/**
	 * parseActivityResult returns null for request codes that do not belong to the integrator, and
	 * those results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//retrieve scan result
		IntentResult scanningResult =
				IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		
		//a cancelled scan yields a result without contents
		if (scanningResult != null && scanningResult.getContents() != null) {  
			
			// avoid patient suggestion showing up
			if (autocomplete != null) autocomplete.setEnabled(false);
			
			String pid;
			// A non-empty configured prefix is prepended, for example prefix "P" and scan "42"
			// give "P42".
			if (patCfg.getScanPidPrefix() != null && !patCfg.getScanPidPrefix().isEmpty()){
				pid = (patCfg.getScanPidPrefix() + scanningResult.getContents());
			}else{
				pid = scanningResult.getContents();
			}			
			
			// A 9- or 10-digit scan gets a slash after the sixth digit, so "8501011234" becomes
			// "850101/1234". The watcher adds a slash only to exactly six digits, so it leaves
			// this value alone.
			if (Boolean.TRUE.equals(patCfg.getAddRCSlashWhileTyping()) && pid.matches("^[0-9]{9,10}$"))
				pid = pid.substring(0,6) + "/" + pid.substring(6);
			
			patientId.setText(pid);					
				
			// set back responsiveness
			if (autocomplete != null) autocomplete.setEnabled(true);
			
			final String finalPid = pid;
			
			// With a search source configured, the scanned ID is looked up and the first match
			// fills the form.
			if (autocompleteAE != null || autocompleteApi != null){	
				
				 new PIDQuery(autocompleteAE, autocompleteApi){
				
					@Override
					protected void onPostExecute(List<Patient> patients) {
						super.onPostExecute(patients);					
						
						if (!patients.isEmpty()){								
							selectPatient(patients.get(0));							
						}else{	
							// selectPatient(null) empties the ID field, so the scanned ID is
							// written back afterwards. That setText fires the watcher again, which
							// may fill sex and birth date from an RC.
							selectPatient(null);
							patientId.setText(finalPid);										
						}						
					}
				 }.execute(finalPid);				
			}else{
		 		// Without any search source, the form is cleared and only the scanned ID is kept.
		 		selectPatient(null);
		 		patientId.setText(finalPid);
			}
		}    
	}
}
