/*
 * Answers a worklist request by querying the modality worklist server named in the remote config,
 * then flattening the patients it finds, and their studies, into the JSON response. The metadata
 * and connection configs supply the AE title, modality and status filters, and the request
 * supplies the today flag. An address that cannot be parsed, or a search that finds nothing,
 * leaves the patients list empty instead of failing the request.
 */
package org.dalmevex.dicompasscamera.api;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.ConnectionConfig;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.task.ListMWLPatientsTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorklistServlet extends JSONServlet<WorklistRq, WorklistRs> {
	
	private static final Logger log = LoggerFactory.getLogger(WorklistServlet.class);
	
	@Override
	protected WorklistRs serve(DicompassCamera app, WorklistRq rq, NanoHTTPD.IHTTPSession session) {
		WorklistRs rs = new WorklistRs();

		// The list is attached before any lookup, so every exit path returns a non-null, possibly
		// empty, patients list.
		List<WorklistRs.WLPatient> patients = new ArrayList<WorklistRs.WLPatient>();
		rs.setPatients(patients);
		
		Config config = app.getConfig();
		
		AEAddress mwlAE;
		try {
			mwlAE = AEAddress.parse(config.get(RemoteConfig.class).getMwl());
		} catch (IllegalArgumentException e) {
			log.error("Illegal MWL address: " + config.get(RemoteConfig.class).getMwl());
			// A bad address is logged and becomes an empty result, not an error response.
			mwlAE = null;
		}
		
		MetaDataConfig pdCfg = config.get(MetaDataConfig.class);
		ConnectionConfig connCfg = config.get(ConnectionConfig.class);
		RemoteConfig remCfg = config.get(RemoteConfig.class);
		
		if (mwlAE != null) {
			// Each filter is passed as null when its config switch is off, and a null status
			// switch counts as off.
			List<Patient> pats = ListMWLPatientsTask.search(mwlAE, 
					pdCfg.getFilterToAET() ? connCfg.getAeTitle() : null,
					pdCfg.getFilterModality() ? pdCfg.getFilterModalityValue() : null,
					rq.isToday(),
					remCfg.getSortByName(),
					null,
					Boolean.TRUE.equals(pdCfg.getFilterByStatus()));
			
			// A null search result is treated the same as no matches.
			if (pats != null && !pats.isEmpty()) {
				for (Patient patient : pats) {
					WorklistRs.WLPatient pat = new WorklistRs.WLPatient();
					pat.setId(patient.getId());
					pat.setBirthDate(patient.getBirthDate());
					pat.setName(patient.getName().toString());
					pat.setSex(patient.getSex());
					List<WorklistRs.WLStudy> studies = new ArrayList<>();
					pat.setStudies(studies);
					
					for (Study study : patient.getChildren(Study.class)) {
						WorklistRs.WLStudy stu = new WorklistRs.WLStudy();
						stu.setAccessionNumber(study.getAccessionNumber());
						stu.setStudyDate(study.getDate());
						stu.setStudyDescr(study.getDescription());
						studies.add(stu);
					}
					
					patients.add(pat);
				}
			}
		}
		
		return rs;
	}

}
