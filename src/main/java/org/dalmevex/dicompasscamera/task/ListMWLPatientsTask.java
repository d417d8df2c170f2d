/*
 * Queries a modality worklist at a remote address and turns each returned item into a Study,
 * grouped under a Patient. Optional matching keys cover step status, station AE title, today's
 * date, modality and patient ID. The static search method builds the keys and lets an anonymous
 * MWLQuery callback fill a shared list. It then sorts that list either by earliest scheduled start
 * or by name. The AsyncTask wrapper forwards its constructor flags to search with no patient ID
 * filter.
 */
package org.dalmevex.dicompasscamera.task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.net.MWLQuery;
import org.dalmevex.lib.utils.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListMWLPatientsTask extends AsyncTask<AEAddress, Void, List<Patient>> {

    private static final Logger log = LoggerFactory.getLogger(ListMWLPatientsTask.class);

    private String filterAET;

    private boolean sortByName;

    private String filterModality;

    private boolean filterDate;

    private boolean filterByStatus;

    public ListMWLPatientsTask(String filterAET, boolean filterDate, String filterModality, boolean sortByName, boolean filterByStatus) {
        this.filterAET = filterAET;
        this.filterDate = filterDate;
        this.filterModality = filterModality;
        this.sortByName = sortByName;
        this.filterByStatus = filterByStatus;
    }

    @Override
    protected List<Patient> doInBackground(AEAddress... params) {
        // Only the first address is used; calling with no arguments throws.
        return search(params[0], filterAET, filterModality, filterDate, sortByName, null, filterByStatus);
    }

    public static List<Patient> search(AEAddress ae, String filterAET, String filterModality, boolean filterToday, boolean sortByName, String patientId, boolean filterByStatus) {
        // A null address skips the query and returns this empty list, while a failed query returns
        // null, so callers must handle both.
        List<Patient> list =  new ArrayList<Patient>();
        if (ae != null) {
            Attributes keys = new Attributes();
            // Scheduled procedure step keys are kept apart from the top-level keys and handed to
            // performQuery as a second set.
            final Attributes spsKeys = new Attributes();
            MWLQuery query = new MWLQuery() {
                @Override
                public void onResult(Attributes data) {
                    Patient pat = new Patient();
                    pat.loadFromDicomObject(data);
                    Patient patient;
                    // Grouping relies on Patient.equals: an item whose patient equals one already
                    // listed adds its study to that patient instead of creating a duplicate entry.
                    int idx = list.indexOf(pat);
                    if (idx >= 0) {
                        patient = list.get(idx);
                    } else {
                        patient = pat;
                        list.add(patient);
                    }
                    Study study = new Study();
                    study.setAccessionNumber(data.getString(Tag.AccessionNumber));
                    study.setUid(data.getString(Tag.StudyInstanceUID));
                    // Items without a Study Instance UID get a newly generated one, so every study
                    // ends up with a UID.
                    if (study.getUid() == null) {
                        study.setUid(UIDGenerator.getInstance().generate());
                    }
                    Sequence spss = data.getSequence(Tag.ScheduledProcedureStepSequence);
                    String descr = null;
                    // Only the first step item is used. Its description takes precedence, the
                    // study date is set to the current time, and a copy of the item is kept as
                    // extra, which getPatientWLDate reads later for sorting.
                    if (spss != null && !spss.isEmpty()) {
                        Attributes seqIt = spss.get(0);
                        if (seqIt != null) {
                            descr = seqIt.getString(Tag.ScheduledProcedureStepDescription);
                            study.setDate(new Date());
                            study.setExtra(new Attributes(seqIt));
                        }
                    }
                    // This fallback covers an absent or empty step sequence and a step without a
                    // description.
                    if (descr == null) {
                        descr = data.getString(Tag.RequestedProcedureDescription);
                    }
                    study.setDescription(descr);
                    study.getAttributes().setString(Tag.AdmissionID, VR.LO, data.getString(Tag.AdmissionID));
                    study.getAttributes().setString(Tag.RequestedProcedureID, VR.SH, data.getString(Tag.RequestedProcedureID));
                    String physician = data.getString(Tag.ReferringPhysicianName);
                    // The Requesting Physician is used when the Referring Physician Name is absent
                    // or empty; the stored value may still be null.
                    if (physician == null || physician.isEmpty()) {
                        physician = data.getString(Tag.RequestingPhysician);
                    }
                    study.getAttributes().setString(Tag.ReferringPhysicianName, VR.PN, physician);
                    patient.add(study);
                }
            };
            if (filterByStatus) {
                spsKeys.setString(Tag.ScheduledProcedureStepStatus, VR.CS, "SCHEDULED");
            }
            if (filterAET != null) {
                spsKeys.setString(Tag.ScheduledStationAETitle, VR.AE, filterAET);
            }
            if (filterToday) {
                // Matches the step start date against today truncated to the day.
                spsKeys.setDate(Tag.ScheduledProcedureStepStartDate, VR.DA, new Date[] {DateUtils.dateTrunc(DateUtils.DAY)});
            }
            if (filterModality != null) {
                spsKeys.setString(Tag.Modality, VR.CS, filterModality);
            }
            if (patientId != null) {
                keys.setString(Tag.PatientID, VR.LO, patientId);
            }
            // close runs even when performQuery throws. Any exception from connect, query or close
            // is logged and discards the partial list by returning null.
            try {
                query.connect(ae);
                try {
                    query.performQuery(keys, spsKeys);
                } finally {
                    query.close();
                }
            } catch (Exception ex) {
                log.error("Unable to perform MWL query to " + ae, ex);
                return null;
            }
            // Sorting happens only after a successful query.
            sort(list, sortByName);
        }
        return list;
    }

    /**
     * Returns the earliest ScheduledProcedureStepStartDateAndTime across the step items stored on
     * the patient's studies, or null when none has one. For example, steps at 10:00 and 08:30 give
     * 08:30.
     */
    private static Date getPatientWLDate(Patient patient) {
        List<Study> studies = patient.getChildren(Study.class);
        Date date = null;
        for (Study study : studies) {
            Attributes extra = study.getExtra();
            if (extra != null) {
                Date schDate = extra.getDate(Tag.ScheduledProcedureStepStartDateAndTime);
                if (schDate != null) {
                    if (date == null || date.after(schDate)) {
                        date = schDate;
                    }
                }
            }
        }
        return date;
    }

    public static void sort(List<Patient> list, final boolean byName) {
        Collections.sort(list, new Comparator<Patient>() {

            // One name comparator is created per sort call and reused for every comparison.
            private Comparator<PN> nameCmp = PN.comparator();

            @Override
            public int compare(Patient lhs, Patient rhs) {
                // Patients lacking a date come after those with one, and compare by name.
                if (!byName) {
                    // Dates are recomputed on every comparison by scanning each patient's studies.
                    Date lhsDate = getPatientWLDate(lhs);
                    Date rhsDate = getPatientWLDate(rhs);
                    if ((lhsDate == null) != (rhsDate == null)) {
                        return lhsDate == null ? 1 : -1;
                    }
                    // Equal dates fall through, so patients scheduled at the same time are ordered
                    // by name.
                    if (lhsDate != null && rhsDate != null) {
                        if (lhsDate.before(rhsDate)) {
                            return -1;
                        } else if (lhsDate.after(rhsDate)) {
                            return 1;
                        }
                    }
                }
                return nameCmp.compare(lhs.getName(), rhs.getName());
            }

        });
    }
}
