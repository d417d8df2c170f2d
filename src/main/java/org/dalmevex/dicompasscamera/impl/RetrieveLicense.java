/*
 * Background task that downloads a license for a device id, loads it against the bundled public
 * key and stores it in the LICENSES table. Download and load failures, and an empty response, are
 * logged and return false. The task returns true once the database write completes. The row is
 * keyed by the license's own "id" value, so fetching the same license again updates the stored
 * copy rather than adding a row.
 */
package org.dalmevex.dicompasscamera.impl;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;

import lombok.extern.slf4j.Slf4j;

import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.db.Transaction;
import org.dalmevex.dicompasscamera.license.DicompassCameraLicense;
import org.dalmevex.dicompasscamera.task.DefaultTask;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.SQL;
import org.dalmevex.lib.db.SQLInsertOrUpdate;
import org.dalmevex.lib.utils.IOUtils;
import org.dalmevex.license.License;

@Slf4j
public class RetrieveLicense extends DefaultTask<String, Void, Boolean> {


    public RetrieveLicense(Context ctx, boolean noWaitDialog) {
        super(ctx);
        // When true, the task runs without showing the wait dialog.
        setNoWaitDialog(noWaitDialog);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        byte[] licenseRaw;

        try {
            licenseRaw = downloadLicense(params[0]);
        } catch (IOException e) {
            log.error("Unable to download license from server", e);
            return false;
        }

        // An empty response counts as no license rather than an error, but still yields false.
        if (licenseRaw == null || licenseRaw.length == 0) {
            log.warn("No license downloaded from server");
            return false;
        }

        final License license;

        try {
            // Any exception while loading with the public key, not only I/O, counts as failure.
            license = new License(new ByteArrayInputStream(licenseRaw), DicompassCameraLicense.PUBLIC_KEY);
        } catch (Exception e) {
            log.error("Unable to load license", e);
            return false;
        }

        final Integer licenseId = license.getInteger("id");

        Connection conn = DBConn.getConnection();
        try {
            // The existence check and the insert or update run inside one Transaction on the same
            // connection.
            new Transaction(conn) {
                @Override
                protected void transaction() throws Exception {
                    SQLInsertOrUpdate<?> sql;

                    // If a row with this id already exists, the update path is taken; otherwise a
                    // new row is inserted, and both paths then get the same columns below.
                    if (DB.select("LICENSE_ID").from("LICENSES").where("LICENSE_ID={}", licenseId).fetchSingleInteger(conn) != null) {
                        sql = (SQLInsertOrUpdate<?>) DB.update("LICENSES").where("LICENSE_ID={}", licenseId);
                    } else {
                        sql = DB.insert("LICENSES").set("LICENSE_ID", licenseId);
                    }
                    // LICENSE_LOADED takes the database's current time, and LICENSE takes the raw
                    // bytes as downloaded.
                    sql.set("LICENSE_LOADED", SQL.NOW);
                    sql.set("LICENSE", new ByteArrayInputStream(licenseRaw));
                    sql.execute(conn);
                }
            }.perform();
        } finally {
            DBConn.close(conn);
        }
        return true;
    }

    private byte[] downloadLicense(String androidid) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        URL url = new URL("https://licensing.example/api/License?id=" + androidid);

        // Reads the whole response into memory; a network or HTTP failure surfaces as IOException,
        // which doInBackground turns into false.
        IOUtils.copy(url.openStream(), bos);
        return bos.toByteArray();
    }
}
