package org.dalmevex.dicompasscamera;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.dalmevex.dicompasscamera.api.AuthToken;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.impl.APIServerService;
import org.dalmevex.dicompasscamera.impl.DICOMServerService;
import org.dalmevex.dicompasscamera.impl.ErrorHandler;
import org.dalmevex.dicompasscamera.impl.SendService;
import org.dalmevex.dicompasscamera.license.DicompassCameraLicense;
import org.dalmevex.dicompasscamera.net.TrafficMonitor;
import org.dalmevex.lib.Res;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.RS;
import org.dalmevex.license.License;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

/**
 * The application: sets up the log, the database, the configuration and the services, and holds
 * the state shared by the screens, the services and the API.
 */
public class DicompassCamera extends Application {

    private static final Logger log = LoggerFactory.getLogger(DicompassCamera.class);

    public static final String VERSION = "1.0";

    /**
     * Character sets of the local AE; the first entry is the default repertoire, which is not
     * declared.
     */
    public static final String[] SUPPORTED_CHARSETS_DICOM = {"", "ISO_IR 192"};

    public static File STORAGE_DIR;
    public static File LOG_FILE;
    public static File WEB_FILE;

    private Config config;

    private final Map<String, AuthToken> authTokens = new HashMap<>();

    private volatile PatientImagesActivity currentPatientImagesActivity;

    private volatile Integer queueProcessedKb;
    private volatile Integer queueTotalKb;
    private volatile Long sendingSpeed;

    @Override
    public void onCreate() {
        super.onCreate();
        Res.init(getAssets());
        LOG_FILE = new File(getFilesDir(), "dicompasscamera.log");
        WEB_FILE = new File(getFilesDir(), "web.zip");
        configureLog();
        log.info("Dicompass Camera " + VERSION + " starting");
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler(this));

        // The first connection creates or upgrades the schema.
        DBConn.close(DBConn.getConnection());
        config = new Config();
        config.load();

        AppConfig appConfig = config.get(AppConfig.class);
        STORAGE_DIR = new File(appConfig.getStoragePath() != null ? appConfig.getStoragePath() : getFilesDir().getPath(), "images");
        STORAGE_DIR.mkdirs();

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(TrafficMonitor.SPEED)) {
                    sendingSpeed = intent.getLongExtra(TrafficMonitor.SPEED, 0);
                } else {
                    updateQueueSize(intent.getBooleanExtra(SendService.SENDING, false));
                }
            }
        }, queueFilter());
        updateQueueSize(false);
        TrafficMonitor.getInstance().setContext(this);

        startService(new Intent(this, DICOMServerService.class));
        if (appConfig.getApiServer()) {
            startService(new Intent(this, APIServerService.class));
        }
    }

    /**
     * The broadcasts of SendService and TrafficMonitor that tell the queue and the sending state.
     */
    public static IntentFilter queueFilter() {
        IntentFilter filter = new IntentFilter("org.dalmevex.dicompasscamera.intent.action.NET_MON");
        filter.addAction("org.dalmevex.dicompasscamera.intent.action.DATA_QUEUE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Total is the queue's size when a sending pass starts; processed is what has left it since.
     */
    private void updateQueueSize(boolean sendingStarted) {
        Connection conn = DBConn.getConnection();
        try {
            Object bytes = DB.select("SUM(FILESIZE)").from("IMAGES").where("SENT IS NULL").fetchSingle(conn);
            int queuedKb = bytes == null ? 0 : (int) (((Number) bytes).longValue() / 1024);
            if (sendingStarted || queueTotalKb == null || queuedKb > queueTotalKb) {
                queueTotalKb = queuedKb;
            }
            queueProcessedKb = queueTotalKb - queuedKb;
        } finally {
            DBConn.close(conn);
        }
    }

    /**
     * Writes the log to LOG_FILE; called again to re-create the file after it has been deleted.
     */
    public void configureLog() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        Appender<ILoggingEvent> old = root.getAppender("FILE");
        if (old != null) {
            root.detachAppender(old);
            old.stop();
        }
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d %-5level [%thread] %logger{0} - %msg%n");
        encoder.start();
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setName("FILE");
        appender.setContext(context);
        appender.setFile(LOG_FILE.getAbsolutePath());
        appender.setEncoder(encoder);
        appender.start();
        root.addAppender(appender);
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The newest stored licence that verifies, or null.
     */
    public License getLicense() {
        final License[] license = new License[1];
        Connection conn = DBConn.getConnection();
        try {
            DB.select("LICENSE").from("LICENSES").orderBy("LICENSE_LOADED DESC").limit(1).fetch(conn, new RS() {
                @Override
                public void row(ResultSet rs) throws SQLException {
                    try {
                        license[0] = new License(rs.getBinaryStream("LICENSE"), DicompassCameraLicense.PUBLIC_KEY);
                    } catch (Exception e) {
                        log.warn("Stored licence is not valid", e);
                    }
                }
            });
        } finally {
            DBConn.close(conn);
        }
        return license[0];
    }

    /**
     * Without a valid licence the app runs as a trial.
     */
    public boolean isDemo() {
        return getLicense() == null;
    }

    public Map<String, AuthToken> getAuthTokens() {
        return authTokens;
    }

    public PatientImagesActivity getCurrentPatientImagesActivity() {
        return currentPatientImagesActivity;
    }

    public void setCurrentPatientImagesActivity(PatientImagesActivity activity) {
        currentPatientImagesActivity = activity;
    }

    public Integer getQueueProcessedKb() {
        return queueProcessedKb;
    }

    public Integer getQueueTotalKb() {
        return queueTotalKb;
    }

    public Long getSendingSpeed() {
        return sendingSpeed;
    }
}
