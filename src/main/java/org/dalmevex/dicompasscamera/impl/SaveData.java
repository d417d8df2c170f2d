/*
 * Collects captured videos for one patient, study and series description, then writes them to the
 * database. save runs inside one Transaction and proceeds in steps. It looks up the patient by its
 * matching string, creating it if missing. It then finds or creates the study by UID and patient
 * key, and always creates a new series. Finally it inserts one IMAGES row per collected video
 * under that series. Each step needs the key the previous one returned. add and the insert loop
 * both lock the item list, so videos may be added from another thread.
 */
package org.dalmevex.dicompasscamera.impl;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Series;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.db.Transaction;
import org.dalmevex.dicompasscamera.dicom.DicomUtils;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.dalmevex.dicompasscamera.source.CameraVideoSource;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.SQLInsert;

/**
 * Stores captured videos together with their patient, study and series
 */
public class SaveData {
    /**
     * Its own monitor guards it: add and save synchronize on this list.
     */
    private final List<CameraVideoSource.CapturedVideo> items = new LinkedList<>();
    private Patient patient;
    private Study study;
    private Config config;
    private String bodyPartExamined;
    private String seriesDescription;

    public SaveData(Patient patient, Study study, String seriesDescription,
                    String bodyPartExamined, Config config)
    {
        this.patient = patient;
        this.study = study;
        this.config = config;
        this.bodyPartExamined = bodyPartExamined;
        this.seriesDescription = seriesDescription;
    }

    public void add(CameraVideoSource.CapturedVideo image) {
        // An add that arrives while save is looping waits until the loop ends instead of changing
        // the list mid-iteration.
        synchronized (items) {
            items.add(image);
        }
    }

    public void save(Connection conn) {
        new Transaction(conn) {
            @Override
            protected void transaction() throws Exception {
                Integer patientPk = getOrCreatePatient(conn);
                Integer studyPk = getOrCreateStudy(conn, patientPk);
                Integer seriesPk = createSeries(conn, studyPk);

                synchronized (items) {
                    // Each save call creates a new series, so saving twice inserts the same videos
                    // again under a second series.
                    for (CameraVideoSource.CapturedVideo item : items) {
                        DB.insert("IMAGES")
                                .set("SERIES_PK", seriesPk)
                                .set("UID", UIDGenerator.getInstance().generate())
                                .set("FILESIZE", (int)item.file.length())
                                .set("FILEPATH", item.file.getAbsolutePath())
                                .set("CREATED", item.created)
                                .set("EFFECT", item.effect)
                                .execute(conn);
                    }
                }
            }
        }.perform();
    }

    /**
     * Patients are matched only by uid in MATCHING_STR; an existing row is reused as is, without
     * updating its name, sex or other fields.
     */
    private Integer getOrCreatePatient(Connection conn)  {
        Integer patientPk = DB.select("PATIENT_PK")
                .from("PATIENTS")
                .where("MATCHING_STR={}", patient.getUid())
                .fetchSingleInteger(conn);
        if (patientPk == null) {
            // Executing with a column name returns the generated PATIENT_PK, which is cast to
            // Integer.
            patientPk = (Integer)DB.insert("PATIENTS")
                .set("MATCHING_STR", patient.getUid())
                .set("PID", patient.getId())
                .set("ISSUER_OF_PID", patient.getIssuerOfPid())
                .set("NAME", patient.getName().toString())
                .set("SEX", patient.getSex())
                .set("BIRTH_DATE", patient.getBirthDate())
                .set("ATTRIBUTES", DicomUtils.getAttributesStream(patient.getAttributes()))
                .execute(conn, "PATIENT_PK");

        }

        return patientPk;
    }

    /**
     * A study is reused only when both its UID and the patient key match, so the same study UID
     * under another patient gets its own row.
     */
    private Integer getOrCreateStudy(Connection conn, Integer patientPk) {
        Integer studyPk = DB.select("STUDY_PK")
                .from("STUDIES")
                .where("UID={} AND PATIENT_PK={}", study.getUid(), patientPk)
                .fetchSingleInteger(conn);
        if (studyPk == null) {
            SQLInsert insert = DB.insert("STUDIES")
                   .set("PATIENT_PK", patientPk)
                   .set("UID", study.getUid())
                   .set("ATTRIBUTES", DicomUtils.getAttributesStream(study.getAttributes()));

            // EXTRA is written only when the study has extra attributes; otherwise the column is
            // not set.
            if (study.getExtra() != null) {
                insert = insert.set("EXTRA", DicomUtils.getAttributesStream(study.getExtra()));
            }

            studyPk = (Integer)insert.execute(conn, "STUDY_PK");
        }

        return studyPk;
    }

    /**
     * Builds a Series with a new UID, the given description, an optional body part, series number
     * 1 and the modality from OutputDataConfig. It then stores the series attributes and returns
     * the generated SERIES_PK.
     */
    private Integer createSeries(Connection conn, Integer studyPk) {
        OutputDataConfig cfg = config.get(OutputDataConfig.class);

        Series series = new Series();
        series.setUid(UIDGenerator.getInstance().generate());
        series.setDescription(seriesDescription);
        if (bodyPartExamined != null) {
            // bodyPartExamined is written as a CS attribute only when it was given.
            series.getAttributes().setString(0x00180015, VR.CS, bodyPartExamined);
        }
        // Every series created here is numbered 1.
        series.setSeriesNumber(1);
        series.setModality(cfg.getModality());

        return (Integer)DB.insert("SERIES")
                .set("STUDY_PK", studyPk)
                .set("UID", series.getUid())
                .set("ATTRIBUTES", DicomUtils.getAttributesStream(series.getAttributes()))
                .execute(conn, "SERIES_PK");
    }
}
