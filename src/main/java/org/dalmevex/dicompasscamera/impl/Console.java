/*
 * A text command interpreter for a maintenance console. execute splits the input, dispatches on
 * the first word and returns the text to show. Commands can read or wipe the log file, database
 * tables and stored files, change a few settings, export or import one config section through a
 * file, start a license download, or finish the hosting activity with a restart flag. Any
 * exception thrown by a command becomes the returned text, stack trace included. Several commands
 * need the context to be an Activity.
 */
package org.dalmevex.dicompasscamera.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Console {

    /**
     * The extra key that is set to true in the result intent when the console finishes its
     * activity through exit or reset.
     */
    public static final String RESTART = "RESTART";

    private static final Logger log = LoggerFactory.getLogger(Console.class);

    public String execute(Context context, String cmd) {
        // Splits on single spaces only. For example, "clear  log" with two spaces gives params
        // ["", "log"], which fails the count check in clear. Only the command word is lowercased
        // here; parameters keep their case.
        final String[] line = cmd.split(" ");
        final String command = line[0].toLowerCase();
        final String[] params = new String[line.length - 1];
        System.arraycopy(line, 1, params, 0, params.length);

        String res;
        try {
            // Any unknown command falls through to the last branch and returns the localized
            // message plus the lowercased word, for example "...: foo".
            res = ("reset".equals(command)) ? reset(context, params) :
                    ("log".equals(command)) ? log(context, params) :
                            ("clear".equals(command)) ? clear(context, params) :
                                    ("set".equals(command)) ? set(context, params) :
                                            ("exit".equals(command)) ? exit(context, params) :
                                                    ("androidid".equals(command)) ? androidid(context, params) :
                                                            ("loadlic".equals(command)) ? loadlic(context, params) :
                                                                    ("exportcfg".equals(command)) ? exportImportCfg(context, params, true) :
                                                                            ("importcfg".equals(command)) ? exportImportCfg(context, params, false) :
                                                                                    context.getString(R.string.unknown_cmd) + ": " + command;
        } catch (Exception e) {
            // The returned text is the exception's toString followed by its stack trace. A bad
            // number given to set shows up here as a NumberFormatException.
            StringWriter sw = new StringWriter();
            sw.write(e.toString() + "\n");
            e.printStackTrace(new PrintWriter(sw));
            res = sw.toString();
        }
        return res;
    }

    private String loadlic(Context context, String[] params) {
        // The download runs asynchronously, and onDone reports the outcome by toast. The method
        // returns an empty string at once, before the license has loaded.
        final RetrieveLicense licRetriever = new RetrieveLicense(context, false) {
            @Override
            protected void onDone(Boolean res) {
                super.onDone(res);
                if (res)
                    UIUtils.toast(context, R.string.lic_loaded);
                else
                    UIUtils.error(context, R.string.lic_load_error);
            }
        };
        licRetriever.execute(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return "";
    }

    private String reset(Context context, String[] params) {
        final Connection conn = DBConn.getConnection();
        try {
            // Drops every object in the database, then finishes the activity with the restart
            // flag. The finally block closes the connection even if the query throws.
            DB.query("DROP ALL OBJECTS").execute(conn);
            exit(context);
        } finally {
            DBConn.close(conn);
        }
        return null;
    }

    private String androidid(Context context, String[] params) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the whole log as UTF-8 and rebuilds it line by line, so every line ends with "\n"
     * whatever the file used. A missing log gives an empty string.
     */
    private String log(Context context, String[] params) throws IOException {
        String res;
        if (!DicompassCamera.LOG_FILE.exists())
            res = "";
        else {
            final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(DicompassCamera.LOG_FILE), "UTF-8"));
            try {
                StringBuilder log = new StringBuilder();
                while (true) {
                    String s = in.readLine();
                    if (s == null)
                        break;
                    log.append(s + "\n");
                }
                res = log.toString();
            } finally {
                in.close();
            }
        }
        return res;
    }

    private String clear(Context context, String[] params) {
        String res;
        // Needs exactly one target: log, license, data, config or all. "all" runs the four
        // sections in that order, and each section adds one line to the result.
        if (params == null || params.length != 1)
            res = context.getString(R.string.invalid_param_count) + ": " +
                    (params != null ? params.length : 0);
        else {
            res = "";
            final String what = params[0].toLowerCase();
            if ("all".equals(what) || "log".equals(what)) {
                if (DicompassCamera.LOG_FILE != null && DicompassCamera.LOG_FILE.exists()) {
                    final File f = DicompassCamera.LOG_FILE;
                    final boolean deleted = DicompassCamera.LOG_FILE.delete();
                    // A file that cannot be deleted now is marked for deletion when the JVM exits,
                    // and the result line reports an error.
                    if (!deleted)
                        DicompassCamera.LOG_FILE.deleteOnExit();
                    // Logging is reconfigured after the delete attempt, whether or not the delete
                    // succeeded.
                    res += f.getAbsolutePath() + " " + context.getString(deleted ? R.string.deleted : R.string.error) + "\n";
                    ((DicompassCamera) context.getApplicationContext()).configureLog();
                } else
                    res += context.getString(R.string.log_doesnt_exist) + "\n";
            }
            if ("all".equals(what) || "license".equals(what)) {
                final Connection conn = DBConn.getConnection();
                try {
                    DB.query("TRUNCATE TABLE LICENSES").execute(conn);
                    res += "license " + context.getString(R.string.deleted) + "\n";
                } finally {
                    DBConn.close(conn);
                }
            }
            if ("all".equals(what) || "data".equals(what)) {
                final Connection conn = DBConn.getConnection();
                try {
                    // Truncates images, series, studies and patients in that order, then deletes
                    // the files directly inside the storage directory.
                    DB.query("TRUNCATE TABLE IMAGES").execute(conn);
                    DB.query("TRUNCATE TABLE SERIES").execute(conn);
                    DB.query("TRUNCATE TABLE STUDIES").execute(conn);
                    DB.query("TRUNCATE TABLE PATIENTS").execute(conn);

                    long delSize = 0;
                    if (DicompassCamera.STORAGE_DIR != null && DicompassCamera.STORAGE_DIR.exists())
                        for (File f: DicompassCamera.STORAGE_DIR.listFiles()) {
                            // Each size is added before the delete, so the total also counts files
                            // that were only marked for deletion on exit.
                            delSize += f.length();
                            if (!f.delete())
                                f.deleteOnExit();
                        }
                    res += StringUtils.bytes(delSize) + " " + context.getString(R.string.deleted) + "\n";
                } finally {
                    DBConn.close(conn);
                }
            }
            if ("all".equals(what) || "config".equals(what)) {
                final Connection conn = DBConn.getConnection();
                try {
                    DB.query("TRUNCATE TABLE CONFIG").execute(conn);
                    res += "Config " + context.getString(R.string.deleted) + "\n";
                } finally {
                    DBConn.close(conn);
                }
            }
            // An empty result means the target matched no section, as with "clear foo".
            if (res.isEmpty())
                res = context.getString(R.string.unknown_param) + ": " + params[0];
        }
        return res;
    }

    private String set(Context context, String[] params) {
        String res;
        // Needs exactly a key and a value. The key is matched regardless of case and echoed back
        // as typed, so "set RecAudio TRUE" returns "RecAudio=true".
        if (params == null || params.length != 2)
            res = context.getString(R.string.invalid_param_count) + ": " +
                    (params != null ? params.length : 0);
        else {
            // The cast throws for any context that is not an Activity, and execute turns that
            // exception into the returned text.
            final Config config = ((DicompassCamera) ((Activity) context).getApplication()).getConfig();
            if ("disablewifisettings".equals(params[0].toLowerCase())) {
                // Boolean.parseBoolean yields true only for "true" in any case; any other value,
                // such as "1" or "yes", stores false.
                final boolean value = Boolean.parseBoolean(params[1]);
                config.get(AppConfig.class).setDisableWifiSettings(value);
                config.save();
                res = params[0] + "=" + value;
            } else if ("audiosource".equals(params[0].toLowerCase())) {
                // A non-numeric value throws here, before anything is changed or saved.
                final int value = Integer.parseInt(params[1]);
                config.get(OutputDataConfig.class).setAudioSource(value);
                config.save();
                res = params[0] + "=" + value;
            } else if ("trmode".equals(params[0].toLowerCase())) {
                final int value = Integer.parseInt(params[1]);
                config.get(OutputDataConfig.class).setRecorderTravellingMode(value);
                config.save();
                res = params[0] + "=" + value;
            } else if ("recaudio".equals(params[0].toLowerCase())) {
                final boolean value = Boolean.parseBoolean(params[1]);
                config.get(OutputDataConfig.class).setRecordAudio(value);
                config.save();
                res = params[0] + "=" + value;
            } else {
                res = context.getString(R.string.unknown_param) + ": " + params[0];
            }
        }
        return res;
    }

    private String exportImportCfg(Context context, String[] params, boolean exp) {
        String res;
        // The single parameter is a simple class name in the config package. For example,
        // "AppConfig" resolves to org.dalmevex.dicompasscamera.config.AppConfig.
        if (params == null || params.length != 1)
            res = context.getString(R.string.invalid_param_count) + ": " +
                    (params != null ? params.length : 0);
        else {
            // Unlike set, a context that is not an Activity gets the internal error text instead
            // of an exception.
            if (context instanceof Activity) {
                final Config config = ((DicompassCamera) ((Activity) context).getApplication()).getConfig();
                Class cfgClass;
                try {
                    cfgClass = Class.forName("org.dalmevex.dicompasscamera.config." + params[0]);
                } catch (ClassNotFoundException e) {
                    return context.getString(R.string.unknown_config_class) + ": " + params[0];
                }

                final Object cfg = config.get(cfgClass);
                if (cfg != null) {
                    // The file sits in the root of external storage, and non-letters are stripped
                    // from the fixed name, so its space is removed. Every section uses this same
                    // file, so exporting a second section overwrites the first.
                    final File configFile = new File(Environment.getExternalStorageDirectory(), "Dicompass Camera".replaceAll("[^A-Za-z]", "") + ".config.txt");
                    try {
                        if (exp) {
                            config.save(cfgClass, new FileOutputStream(configFile));
                            res = configFile.getAbsolutePath() + " " + context.getString(R.string.exported);
                        } else {
                            // Import reads the file into the section, then save() persists the
                            // whole config.
                            config.load(cfgClass, new FileInputStream(configFile));
                            config.save();
                            res = configFile.getAbsolutePath() + " " + context.getString(R.string.imported);
                        }
                    } catch (IOException e) {
                        log.error("Config IO error", e);
                        res = context.getString(R.string.internal_error);
                    }
                } else
                    res = context.getString(R.string.internal_error);
            } else
                res = context.getString(R.string.internal_error);
        }
        return res;
    }

    private String exit(Context context, String[] params) {
        exit(context);
        return null;
    }

    /**
     * Does nothing when the context is not an Activity. Otherwise the activity finishes with
     * RESULT_OK and RESTART set to true in its result intent.
     */
    private void exit(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).setResult(Activity.RESULT_OK, new Intent().putExtra(RESTART, true));
            ((Activity) context).finish();
        }
    }
}
