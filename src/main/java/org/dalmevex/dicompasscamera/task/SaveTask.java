/*
 * Gathers the items behind a list of captured entries into a SaveData built from the patient,
 * study, series description, body part and config, then saves it through a database connection in
 * the background. The inherited wait dialog covers the work unless it was disabled.
 */
package org.dalmevex.dicompasscamera.task;

import android.content.Context;

import java.sql.Connection;
import java.util.List;

import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.impl.CapturedItem;
import org.dalmevex.dicompasscamera.impl.SaveData;

public class SaveTask extends DefaultTask<Void, Void, Void> {

    private List<CapturedItem> capturedItems;

    private Patient patient;

    private Study study;

    private String bodyPartExamined;

    private String seriesDescription;

    private Config config;

    public SaveTask(Context context, List<CapturedItem> capturedItems, Patient patient, Study study, String seriesDescription, String bodyPartExamined, Config config) {
        super(context);
        this.patient = patient;
        this.capturedItems = capturedItems;
        this.study = study;
        this.seriesDescription = seriesDescription;
        this.bodyPartExamined = bodyPartExamined;
        this.config = config;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SaveData saveData = new SaveData(patient, study, seriesDescription, bodyPartExamined, config);
        // The shared list is locked only while its items are copied, so code synchronizing on the
        // same list cannot change it mid-iteration. The lock is released before the database save.
        synchronized (capturedItems) {
            for (CapturedItem capturedItem : capturedItems) {
                saveData.add(capturedItem.getItem());
            }
        }
        Connection conn = DBConn.getConnection();
        try {
            saveData.save(conn);
        } finally {
            DBConn.close(conn);
        }
        return null;
    }

}
