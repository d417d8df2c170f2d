/*
 * Builds and runs a Modality Worklist C-FIND. performQuery(Attributes, Attributes) sets empty
 * return keys at the top level and in one Scheduled Procedure Step item, and lays the caller's
 * matching keys over them. It stores the result with setKeys and runs the inherited
 * performQuery(). Checked I/O and interrupt failures become DicompassNetException. offerCuids()
 * names the worklist FIND SOP class to propose.
 */
package org.dalmevex.dicompasscamera.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MWLQuery extends AbstractQuery {

	public static final String STATUS_COMPLETED = "COMPLETED";
	public static final String STATUS_SCHEDULED = "SCHEDULED";
	private static final Logger log = LoggerFactory.getLogger(MWLQuery.class);
	/**
	 * Top-level tags requested back. Each is sent empty with its standard VR, which asks the SCP
	 * to return it.
	 */
	private static final int[] RETURN_KEYS = {
		Tag.AccessionNumber,
		Tag.ReferringPhysicianName,
		Tag.RequestingPhysician,
		Tag.PatientName,
		Tag.PatientID,
		Tag.IssuerOfPatientID,
		Tag.PatientBirthDate,
		Tag.PatientSex,
		Tag.RequestedProcedureDescription,
		Tag.AdmissionID,
		Tag.RequestedProcedureID,
		Tag.RequestedProcedurePriority,
		Tag.StudyInstanceUID,
	};

	/**
	 * Tags requested back from inside the Scheduled Procedure Step item.
	 */
	private static final int[] SPS_RETURN_KEYS = {
		Tag.Modality,
		Tag.ScheduledStationAETitle,
		Tag.ScheduledProcedureStepStartDate,
		Tag.ScheduledProcedureStepStartTime,
		Tag.ScheduledPerformingPhysicianName,
		Tag.ScheduledProcedureStepDescription,
		Tag.ScheduledProcedureStepID,
		Tag.ScheduledStationName,
		Tag.ScheduledProcedureStepLocation,
		Tag.ScheduledProcedureStepStatus,
	};

	/**
	 * Performs query
	 * @see org.dalmevex.dicompasscamera.net.IQuery#performQuery()
	 */
	public void performQuery(Attributes queryKeys, Attributes spsQueryKeys) {
		Attributes keys = new Attributes();
		for (int i = 0; i < RETURN_KEYS.length; i++) {
			keys.setNull(RETURN_KEYS[i], ElementDictionary.getStandardElementDictionary().vrOf(RETURN_KEYS[i]));	
		}
		// Added after the empty keys so caller values replace them, e.g. PatientID "123" overrides
		// the empty PatientID.
		if (queryKeys!=null)
			keys.addAll(queryKeys);
		
		Attributes spsKeys = new Attributes();
        keys.newSequence(Tag.RequestedProcedureCodeSequence, 0);
        // The item is added to the sequence before it is filled. Later setNull and addAll calls
        // still land in the request because they change that same object.
        keys.newSequence(Tag.ScheduledProcedureStepSequence, 1).add(spsKeys);
		for (int i = 0; i < SPS_RETURN_KEYS.length; i++) {
			spsKeys.setNull(SPS_RETURN_KEYS[i], ElementDictionary.getStandardElementDictionary().vrOf(SPS_RETURN_KEYS[i]));	
		}
       	spsKeys.newSequence(Tag.ScheduledProtocolCodeSequence, 0);
		if (spsQueryKeys!=null)
			spsKeys.addAll(spsQueryKeys);

		// Set last, so it overrides any SpecificCharacterSet passed in the caller's keys and the
		// request always declares UTF-8.
		keys.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
		setKeys(keys);
		try {
			performQuery();
		} catch (InterruptedException e) {
			throw new DicompassNetException("Query interrupted");
	    } catch (IOException e) {
            throw new DicompassNetException("Query failed", e);
        }
	}

	@Override
	protected String[] offerCuids() {
		// Only the worklist FIND SOP class is offered.
		return new String[]{"1.2.840.10008.5.1.4.31"};	// Modality Worklist Information Model - FIND
	}

}
