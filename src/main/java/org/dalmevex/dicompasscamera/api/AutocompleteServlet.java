/*
 * Answers a patient-ID autocomplete request with at most five patients. It searches the local
 * database first, then the archive, then an API server, each only when enabled in MetaDataConfig
 * and when fewer than five patients have been found. All three searches append to one shared list,
 * so a later source can only fill the slots left by earlier ones. The results are copied into
 * AutocompletePatient entries, with the name rendered as a DICOM string.
 */
package org.dalmevex.dicompasscamera.api;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.api.AutocompleteRs.AutocompletePatient;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.impl.PIDAutoCompleteImpl;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.util.ParserUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutocompleteServlet extends JSONServlet<AutocompleteRq, AutocompleteRs>{

	private static final int MAX_RESULTS = 5;
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(AutocompleteServlet.class);

	@Override
	protected AutocompleteRs serve(DicompassCamera app, AutocompleteRq rq, IHTTPSession session) {
		AutocompleteRs rs = new AutocompleteRs();
		
		List<AutocompletePatient> patients = new ArrayList<AutocompleteRs.AutocompletePatient>();
		
		MetaDataConfig patCfg = app.getConfig().get(MetaDataConfig.class);
		RemoteConfig remoteCfg = app.getConfig().get(RemoteConfig.class);
		
		// Null turns off the API source; an empty server string is also skipped below.
		String autocompleteApi = patCfg.getSearchViaApi() ? patCfg.getApiServer() : null;
		AEAddress autocompleteAE = patCfg.getManualSearchInArchive() ? ParserUtils.parseAEAddress(remoteCfg.getArchive()) : null;
		
		
		List<Patient> patList = new ArrayList<Patient>();
		PIDAutoCompleteImpl.searchDB(patList, rq.getPid(), MAX_RESULTS);
		
		if (patList.size() < MAX_RESULTS){
			int limit = MAX_RESULTS - patList.size();
			
			if (autocompleteAE != null && limit > 0)
				PIDAutoCompleteImpl.searchPACS(patList, rq.getPid(), autocompleteAE, limit);
			
			// The remaining capacity is recomputed after the archive search. For example, 2 local
			// hits leave 3 slots for the archive, and if the archive returns 3 the API search is
			// skipped.
			limit = MAX_RESULTS - patList.size();
			
			if (autocompleteApi != null && !autocompleteApi.isEmpty() && limit > 0)
				PIDAutoCompleteImpl.searchAPI(patList, rq.getPid(), autocompleteApi, limit);
		}
		
		for (Patient pat : patList){
			AutocompletePatient apat = new AutocompletePatient();
			apat.setId(pat.getId());
			apat.setName(pat.getName().toDICOMString());
			apat.setBirthDate(pat.getBirthDate());
			apat.setSex(pat.getSex());
			
			patients.add(apat);
		}
		
		rs.setPatients(patients);
		
		return rs;
	}

}
