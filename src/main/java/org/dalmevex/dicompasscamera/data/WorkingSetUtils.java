/*
 * Provides helpers over the item tree: finding or creating a series with a given description and
 * modality in a study, and building a text summary of the patients related to any item.
 */
package org.dalmevex.dicompasscamera.data;

import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkingSetUtils {
    private static final Logger logger = LoggerFactory.getLogger(WorkingSetUtils.class);

    /**
     * Both strings must be non-null. A new series is not added to the study; the caller must
     * attach it.
     */
    public static Series getOrCreateSeries(Study study, String seriesDescription, String modality) {
        int lastseriesnum = 0;
        for (Series series : study.getChildren(Series.class)) {
            Integer sn = series.getSeriesNumber();
            if ((sn != null) && (sn > lastseriesnum)) {
                lastseriesnum = sn;
            }
            if (seriesDescription.equals(series.getDescription()) && modality.equals(series.getModality())) {
                return series;
            }

        }
        Series series = new Series();
        series.setUid(UIDGenerator.getInstance().generate());
        series.setDescription(seriesDescription);
        // The new series is numbered one above the highest existing number, ignoring nulls; for
        // example, existing numbers 1, 4 and null give 5.
        series.setSeriesNumber(lastseriesnum + 1);
        series.setModality(modality);
        return series;
    }

    /**
     * The lookup uses the item itself if it is a patient, then its nearest patient ancestor, then
     * the topmost patients below it. It writes one "name (id)" line for each and gives an empty
     * string when none are found.
     */
    public static String getDataInfo(WorkingSetItem item) {
        StringBuilder res = new StringBuilder();

        if (item instanceof Patient) {
            getPatientInfo((Patient) item, res);
        } else {
            Patient patient = item.getParent(Patient.class);
            if (patient != null) {
                getPatientInfo(patient, res);
            } else {
                for (Patient patient2 : item.getChildren(Patient.class)) {
                    getPatientInfo(patient2, res);
                }
            }
        }
        return res.toString();
    }

    private static void getPatientInfo(Patient patient, StringBuilder sb) {
        sb.append(patient.getName().toString() + " (" + patient.getId() + ")\n");
    }

}
