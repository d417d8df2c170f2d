/*
 * Brings the database schema up to date by running numbered SQL scripts stored as resources. The
 * current version is the highest value in the VERSIONS table, or 0 when that table is missing or
 * empty. Each script numbered above it runs in its own Transaction, which also inserts the
 * script's number into VERSIONS. A failing script raises an exception that stops the loop, so
 * later scripts wait for the next check.
 */
package org.dalmevex.dicompasscamera.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.dalmevex.lib.Res;
import org.dalmevex.lib.db.DB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema {
    private static final Logger logger = LoggerFactory.getLogger(DBSchema.class);

    /**
     * Entries run in array order. A new schema change goes at the end with the next number, and
     * its script goes under sql/.
     */
    private final Changelog[] CHANGELOGS = new Changelog[]{
            new Changelog(1, "changelog_001.sql"), new Changelog(2, "changelog_002.sql"),
            new Changelog(3, "changelog_003.sql"), new Changelog(4, "changelog_004.sql"),
            new Changelog(5, "changelog_005.sql"),};

    static class Changelog {
        private final int version;
        private final String name;

        public Changelog(int version, String name) {
            this.version = version;
            this.name = name;
        }

        /**
         * Lines are trimmed, blank lines are skipped, and the remaining lines are joined with
         * spaces until a line ends with ";". The text is then run as one statement without the
         * semicolon; for example, "CREATE TABLE T (" and "ID INT);" run as "CREATE TABLE T ( ID
         * INT)". A semicolon in the middle of a line does not split a statement.
         */
        public void perform(Connection conn) throws SQLException {
            try (InputStream is = Res.getResInputStream("sql/" + name)) {
                StringBuilder sql = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                    for (;;) {
                        String s = in.readLine();
                        if (s == null)
                            break;
                        s = s.trim();
                        if (s.length() > 0) {
                            sql.append(s);
                            if (s.endsWith(";")) {
                                String sqls = sql.substring(0, sql.length() - 1);
                                sql = new StringBuilder();
                                logger.debug("SQL: " + sqls);
                                @SuppressWarnings("resource")
                                PreparedStatement st = conn.prepareStatement(sqls);
                                try {
                                    st.execute();
                                } finally {
                                    st.close();
                                }
                            } else {
                                sql.append(" ");
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to read changelog " + name);
            }
        }
    }

    /**
     * The version table is looked up in INFORMATION_SCHEMA first, so a new database with no tables
     * reports version 0, and every script runs.
     */
    private int getSchemaVersion(Connection conn) throws SQLException {
        Integer count = DB.select("COUNT(*)").from("INFORMATION_SCHEMA.TABLES").where("TABLE_NAME={}", "VERSIONS")
                .fetchSingleInt(conn);
        if (count == 0) {
            return 0;
        }
        Integer version = DB.select("MAX(VERSION)").from("VERSIONS").fetchSingleInteger(conn);
        return version == null ? 0 : version;
    }

    public void checkUpdates(final Connection conn) throws SQLException {
        int version = getSchemaVersion(conn);
        logger.debug("SCHEME VERSION: " + version);

        for (final Changelog changelog : CHANGELOGS) {
            // For example, a database at version 3 runs scripts 4 and 5, in that order.
            if (changelog.version > version) {
                new Transaction(conn) {
                    @Override
                    protected void transaction() throws Exception {
                        logger.info("Performing DB modifications " + changelog.name + "...");
                        changelog.perform(conn);
                        DB.insert("VERSIONS").set("VERSION", changelog.version).execute(conn);
                    }
                }.perform();
            }
        }
    }
}
