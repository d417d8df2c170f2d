/*
 * Reads the send queue from the local database and turns it into QueueItem objects for display.
 * The queue is every image whose SENT column is still null, joined through its series and study to
 * its patient, ordered by creation time. The connection is opened and closed within the one call.
 */
package org.dalmevex.dicompasscamera.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.DataMap;

public class Queue {

    public static List<QueueItem> listQueue() {
        final List<QueueItem> items = new ArrayList<>();

        // Closed in the finally block, so it is released even when the query throws.
        Connection conn = DBConn.getConnection();

        try {
            // Left joins keep an image in the result even when its series, study or patient row is
            // missing; the patient columns then come back null.
            DB.select("I.IMAGE_PK,I.FILESIZE,I.SEND_TRIES,I.CREATED,P.SEX,P.NAME")
                    .from("IMAGES AS I")
                    .leftJoin("SERIES AS SER", "I.SERIES_PK=SER.SERIES_PK")
                    .leftJoin("STUDIES AS ST", "SER.STUDY_PK=ST.STUDY_PK")
                    .leftJoin("PATIENTS AS P", "ST.PATIENT_PK=P.PATIENT_PK")
                    .where("I.SENT IS NULL")
                    .orderBy("CREATED")
                    .fetch(conn, new DataMap() {
                        @Override
                        public void row(Map<String, Object> data) throws SQLException {
                            QueueItem item = new QueueItem();
                            item.setPk((Integer) data.get("IMAGE_PK"));
                            item.setSendTries((Integer) data.get("SEND_TRIES"));
                            item.setFileSize((Integer)data.get("FILESIZE"));
                            // The stored name is parsed with PN and rendered back to a string as
                            // the row's description.
                            item.setDescription(PN.parse((String) data.get("NAME")).toString());
                            item.setSex((String) data.get("SEX"));
                            item.setCreated((Date) data.get("CREATED"));
                            items.add(item);
                        }
                    });
        } finally {
            DBConn.close(conn);
        }
        return items;
    }
}
