/*
 * Selects a patient and study from a JSON request and opens the patient images screen for them.
 * Camera type 2 first needs the recorder license. Manual mode builds both records from the request
 * and generates a missing study UID or accession number. Worklist mode queries the configured MWL
 * server and keeps the first study whose patient ID and accession number match the request, then
 * fills its blank fields from the request. Each failure is returned as a GeneralRs code rather
 * than thrown.
 */
package org.dalmevex.dicompasscamera.api;

import android.content.Intent;
import android.os.Build;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.config.ConnectionConfig;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.task.ListMWLPatientsTask;
import org.dalmevex.license.License;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectPatientServlet extends JSONServlet<SelectPatientRq, GeneralRs>
{
    private final static Logger log = LoggerFactory.getLogger(SelectPatientServlet.class);

    @Override
    protected GeneralRs serve(DicompassCamera app, SelectPatientRq rq, NanoHTTPD.IHTTPSession session)
    {
        CameraConfig cfg = app.getConfig().get(CameraConfig.class);
        log.info("Select patient: " + rq);

        if (2 == cfg.getCameraType())
        {
            // this camera type requires the recorder license
            License lic = app.getLicense();

            // The license must exist and hold exactly the integer 1 under "recorder"; a missing
            // key or any other value is refused.
            if (lic == null || !Integer.valueOf(1).equals(lic.getInteger("recorder")))
            {
                return new GeneralRs(400, "No recorder license");
            }
        }

        // Both stay null unless a mode branch fills them, and the final check depends on that.
        Patient patient = null;
        Study study = null;

        if (SelectPatientRq.MODE_MANUAL.equals(rq.getMode()))
        {
            patient = new Patient();
            patient.setId(rq.getPid());
            patient.setName(PN.parse(rq.getName()));
            patient.setSex(rq.getSex());
            patient.setIssuerOfPid(rq.getIssuerOfPid());
            patient.setBirthDate(rq.getBirthDate());

            study = new Study();
            study.setId(rq.getStudyId());
            // A UID supplied by the client is kept, and only a null one is replaced by a newly
            // generated UID.
            study.setUid(rq.getStudyUid() != null ? rq.getStudyUid() : UIDGenerator.getInstance().generate());
            study.setDescription(rq.getStudyDescr());

            // Unlike the UID, the accession number is also regenerated when it is blank. For
            // example, "  " becomes "DC" followed by a generated ID.
            if (rq.getAccessionNumber() == null || rq.getAccessionNumber().trim().isEmpty())
            {
                String accessionNumber = "DC" + UIDGenerator.getInstance().generateId();
                study.setAccessionNumber(accessionNumber);
            }
            else
            {
                study.setAccessionNumber(rq.getAccessionNumber());
            }

            study.setDate(rq.getStudyDate());
        }
        else if (SelectPatientRq.MODE_WORKLIST.equals(rq.getMode()))
        {
            AEAddress mwlAE = null;

            try
            {
                // A malformed MWL address is logged and answered as a bad request.
                mwlAE = AEAddress.parse(app.getConfig().get(RemoteConfig.class).getMwl());
            }
            catch (IllegalArgumentException iae)
            {
                log.error("Illegal MWL address: " + app.getConfig().get(RemoteConfig.class).getMwl());
                return new GeneralRs(400, "Illegal MWL address: " + app.getConfig().get(RemoteConfig.class).getMwl());
            }

            MetaDataConfig pdCfg = app.getConfig().get(MetaDataConfig.class);
            ConnectionConfig connCfg = app.getConfig().get(ConnectionConfig.class);
            RemoteConfig remCfg = app.getConfig().get(RemoteConfig.class);

            // Each optional filter is passed as null when its metadata option is off; for example,
            // the local AE title is sent only when filter-to-AET is enabled. Null today and status
            // flags count as false.
            List<Patient> pats = ListMWLPatientsTask.search(
                    mwlAE,
                    pdCfg.getFilterToAET() ? connCfg.getAeTitle() : null,
                    pdCfg.getFilterModality() ? pdCfg.getFilterModalityValue() : null,
                    Boolean.TRUE.equals(rq.getWorklistToday()),
                    remCfg.getSortByName(),
                    rq.getPid(),
                    Boolean.TRUE.equals(pdCfg.getFilterByStatus())
            );

            // A null or empty result leaves patient and study null, which leads to the 404 reply
            // below.
            if (pats != null && !pats.isEmpty())
            {
                for (Patient pat : pats)
                {
                    // Patients with a different ID are skipped. Inside a matching patient, the
                    // inner break stops at the first study with the requested accession number.
                    if (pat.getId() != null && pat.getId().equals(rq.getPid()))
                    {
                        for (Study stu : pat.getChildren(Study.class))
                        {
                            if (stu.getAccessionNumber() != null && stu.getAccessionNumber().equals(rq.getAccessionNumber()))
                            {
                                patient = pat;
                                study = stu;
                                break;
                            }
                        }
                    }

                    // The inner break only leaves the study loop, so this check ends the patient
                    // scan once a match is found.
                    if (patient != null && study != null)
                    {
                        break;
                    }
                }
            }

            // fill in metadata values
            if (study != null)
            {
                // Request values only fill study fields the worklist left null, so a worklist
                // value always takes precedence.
                if (study.getDescription() == null && rq.getStudyDescr() != null)
                {
                    study.setDescription(rq.getStudyDescr());
                }

                if (study.getUid() == null && rq.getStudyUid() != null)
                {
                    study.setUid(rq.getStudyUid());
                }

                if (study.getId() == null && rq.getStudyId() != null)
                {
                    study.setId(rq.getStudyId());
                }
            }
        }
        else
        {
            // A null or unknown mode ends up here because the equals checks are called on the
            // constants.
            return new GeneralRs(400, "Unsupported mode: " + rq.getMode());
        }

        // If nothing matched, the failure is logged and answered as not found.
        if (patient != null && study != null)
        {
            // Patient and study are attached as extras keyed by their simple class names, and the
            // series description and body part go under fixed keys.
            Intent intent = new Intent(app, PatientImagesActivity.class);
            intent.putExtra(Patient.class.getSimpleName(), patient);
            intent.putExtra(Study.class.getSimpleName(), study);
            intent.putExtra("description", rq.getSeriesDescr());
            intent.putExtra("body-part", rq.getBodyPartExamined());

            // Only API levels above 15 start the activity.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                // The activity is started from the app object rather than from an activity, which
                // needs FLAG_ACTIVITY_NEW_TASK; the screen is also kept out of the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                app.startActivity(intent);
            }
            else
            {
                log.error("Unable to start activity on API 15");
                return new GeneralRs(500, "Unable to start activity on API 15");
            }
        }
        else
        {
            log.error("No patient or study found for: " + rq);
            return new GeneralRs(404, "No patient or study found");
        }

        // OK means only that the screen was started.
        return new GeneralRs(200, "OK");
    }
}
