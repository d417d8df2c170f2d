/*
 * Drives a camera-based video recorder: it connects a vendor RecorderDriver to the input, shows or
 * hides the preview as the signal comes and goes, and records H.264/MP4 segments with
 * MediaRecorder. Two timers started by startTimers poll signal stability and free space every 2 s,
 * and blink the recording indicator with the elapsed time every 0.5 s. Because they run on
 * background threads, every view change is posted as a message to the Handler. While recording, a
 * third timer splits the output into numbered files once the estimated size passes maxFileSize.
 * stopRecording uses the MediaRecorder created by startRecording, so a start must come first.
 */
package org.dalmevex.dicompasscamera.recorder;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.recorder.RecorderDriver.Input;
import org.dalmevex.lib.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Recorder {

	private final static Logger log = LoggerFactory.getLogger( Recorder.class );

    private MediaRecorder mediaRecorder;

    private View            noSignalView;
    private RecorderView   recorderView;
    private Input           input;
    /**
     * Starts true, so the first stable reading counts as a change and posts MSG_SIGNAL_FOUND.
     */
    private boolean         noSignal = true;

    private int             width = 1920;
    private int             height = 1080;
    private int             frameRate = 30;
    private int             bitrate = 2000000;  // 2m
    private long            maxFileSize = 500000000;       // 0.5G
    /**
     * Milliseconds waited between stopping a full segment and starting the next one.
     */
    private int             recRestartDelay = 5000;
    private int             audioSource;
    private boolean         recordAudio;

    private Config          config;

    private Timer           checkSignalTimer;

    private RecorderDriver recorderDriver;

    private static final int    MSG_SIGNAL_LOST = 0x01;
    private static final int    MSG_SIGNAL_FOUND = 0x02;

    private View recordingView;
    private static final int    MSG_REC_SHOW = 0x03;
    private static final int    MSG_REC_HIDE = 0x04;
    private static final int    MSG_REC_TOGGLE = 0x05;
    private static final int    MSG_REC_TIME = 0x06;
    private Timer recordingInfoTimer;
    private static final int RECORDING_INFO_PERIOD = 500; //0.5 sec

    private TextView recTime;

    /**
     * Start of the current segment; reset only after MediaRecorder.start succeeds, so elapsed time
     * and size estimates count from the new segment.
     */
    private long recTimeStart = System.currentTimeMillis();

    private static final long REC_TIME_CHECK_PERIOD = 1000L;
    private Timer recTimeChecker = null;

    private boolean recording = false;
    private boolean restarting = false;

    private View display;

    private Handler handler;

    /**
     * Tracks the indicator's visibility so MSG_REC_TOGGLE can flip it; read and written only
     * inside handleMessage.
     */
    private boolean recInfoVisible = false;

    /**
     * Directory whose usable space is polled; null until the first startRecording, so the space
     * check is skipped before then.
     */
    private File videoFilesPath;

    private static final int   MSG_LOW_SPACE_LIMIT_REACHED = 0x07;
    private static final int   MSG_LOW_SPACE_LIMIT_LEAVED = 0x08;
    /**
     * Threshold in MiB, compared with usable space on every signal-check tick.
     */
    private long lowSpaceLimit;
    private boolean lowSpaceLimitReached = false;

    private View lowSpaceLimitView;

    private static final int CHECK_SIGNAL_PERIOD = 2000; // 2sec

    /**
     * The caller's list from startRecording; each new segment file is appended to it, and
     * stopRecording returns this same list.
     */
    private List<File> videoFiles;

    private long recordingSize;
    private long recordingTime;
    private int recordingFileCounts;

    private List<RecorderOutOfSpaceListener> outOfSpaceListeners = new ArrayList<RecorderOutOfSpaceListener>();

    public Recorder(Input input, View display, Config config) {
        this.config = config;
        OutputDataConfig configRec = config.get(OutputDataConfig.class);

        audioSource = configRec.getAudioSource();
        recordAudio = Boolean.TRUE.equals(configRec.getRecordAudio());
        lowSpaceLimit = config.get(OutputDataConfig.class).getLowSpaceLimit().intValue();

        this.display = display;
        recorderDriver = RecorderDriver.getInstance(RecorderDriver.MSTAR);

        // The no-argument Handler binds to the constructing thread's Looper, so handleMessage runs
        // there; timer threads only post messages and never touch views directly.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_SIGNAL_LOST:
                        hidePreview();
                        break;
                    case MSG_SIGNAL_FOUND:
                        showPreview();
                        break;
                    case MSG_REC_SHOW:
                        recordingView.setVisibility(View.VISIBLE);
                        recInfoVisible = true;
                        break;
                    case MSG_REC_HIDE:
                        recordingView.setVisibility(View.GONE);
                        recInfoVisible = false;
                        break;
                    case MSG_REC_TOGGLE:
                        recordingView.setVisibility(recInfoVisible ? View.GONE : View.VISIBLE);
                        recInfoVisible = !recInfoVisible;
                        break;
                    case MSG_REC_TIME:
                        // arg1 holds elapsed whole seconds; a negative value, sent as -1 when not
                        // recording, clears the text.
                        if (msg.arg1 >= 0) {
                            recTime.setText(StringUtils.seconds(msg.arg1));
                        } else {
                            recTime.setText("");
                        }
                        break;
                    case MSG_LOW_SPACE_LIMIT_REACHED:
                        lowSpaceLimitView.setVisibility(View.VISIBLE);
                        break;
                    case MSG_LOW_SPACE_LIMIT_LEAVED:
                        lowSpaceLimitView.setVisibility(View.GONE);
                        break;
                    default:
                        ;
                }

            }

        };

        // The driver is fetched above because setInput uses it; initDisplay must run before
        // startTimers, because timer messages touch the views it looks up.
        setInput(input);

        recorderDriver.init();

        initDisplay();
        startTimers();
    }

    public long getRecordingSize() {
        return recordingSize;
    }

    public long getRecordingTime() {
        return recordingTime;
    }

    public int getRecordingFileCounts() {
        return recordingFileCounts;
    }

    public void addRecorderOutOfSpaceListener( RecorderOutOfSpaceListener listener ) {
        synchronized ( outOfSpaceListeners ) {
            outOfSpaceListeners.add( listener );
        }
    }

    public void removeRecorderOutOfSpaceListener( RecorderOutOfSpaceListener listener ) {
        synchronized ( outOfSpaceListeners ) {
            outOfSpaceListeners.remove( listener );
        }
    }

    /**
     * Listeners run on the caller's thread, which in this class is the signal-check timer thread,
     * while the list lock is held.
     */
    protected void fireRecorderOutOfSpace() {
        synchronized ( outOfSpaceListeners ) {
            for (RecorderOutOfSpaceListener listener : outOfSpaceListeners) {
                listener.recorderOutOfSpace();
            }
        }
    }

    private void setInput(Input input) {
        this.input = input;
        recorderDriver.setInput(input);
    }


    private void startTimers() {
        // Cancelling first means repeated calls, as from onResume, never leave two copies of each
        // timer running.
        stopTimers();

        checkSignalTimer = new Timer();
        checkSignalTimer.scheduleAtFixedRate(new TimerTask() {
            int counter = 0;
            public void run() {
                if( input != null ) {
                    // Reapplies the current input to the driver on every tick before reading
                    // signal stability.
                    setInput(input);
                    boolean oldNoSignal = noSignal;
                    noSignal = !recorderDriver.isSignalStable();
                    // XOR is true only when the state changed since the last tick, so lost/found
                    // messages are posted once per transition rather than every 2 s.
                    if (noSignal ^ oldNoSignal) {
                        if (noSignal) {
                            if (recording) {
                                log.warn("Signal lost while recording");
                            }
                            handler.sendEmptyMessage(MSG_SIGNAL_LOST);
                            log.debug("Signal lost");
                        } else {
                            handler.sendEmptyMessage(MSG_SIGNAL_FOUND);
                            log.debug("Signal found");
                        }
                    }
                }
                if( videoFilesPath != null && videoFilesPath.exists() ) {
                    long usableSpace = videoFilesPath.getUsableSpace();
                    // With a 2 s period, logging every 30th tick gives one usable-space line per
                    // minute.
                    if( counter++ % 30 == 0 ) log.info("Usable space: " + StringUtils.bytes(usableSpace));
                    // Bytes become MiB through two divisions. For example, 300 MiB usable with
                    // lowSpaceLimit 500 marks the limit as reached. While recording below the
                    // limit, listeners are notified again on every tick, not just once.
                    if( (usableSpace / 1024 / 1024) < lowSpaceLimit ) {
                        lowSpaceLimitReached = true;
                        if( isRecording() ) {
                            fireRecorderOutOfSpace();
                        }
                        handler.sendEmptyMessage(MSG_LOW_SPACE_LIMIT_REACHED);
                    } else {
                        lowSpaceLimitReached = false;
                        handler.sendEmptyMessage(MSG_LOW_SPACE_LIMIT_LEAVED);
                    }
                }
            }
        }, CHECK_SIGNAL_PERIOD, CHECK_SIGNAL_PERIOD);

        recordingInfoTimer = new Timer();
        // Every 500 ms while recording, the indicator flips, so it blinks on a one-second cycle,
        // and the elapsed whole seconds are posted; otherwise the indicator is hidden and the time
        // text cleared.
        recordingInfoTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (recording) {
                    handler.sendEmptyMessage(MSG_REC_TOGGLE);
                    long recTime = System.currentTimeMillis() - Recorder.this.recTimeStart;
                    handler.sendMessage( message( MSG_REC_TIME, (int)(recTime / 1000L) ) );
                } else {
                    handler.sendEmptyMessage(MSG_REC_HIDE);
                    handler.sendMessage( message( MSG_REC_TIME, -1 ) );
                }
            }
        }, RECORDING_INFO_PERIOD, RECORDING_INFO_PERIOD);

    }

    /**
     * Builds a message with only what and arg1 set; used for MSG_REC_TIME.
     */
    private Message message( int what, int arg1 ) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        return msg;
    }

    /**
     * Timer.cancel discards the scheduled tasks; the fields are nulled so a later startTimers
     * finds nothing left to cancel.
     */
    private void stopTimers() {
        if(checkSignalTimer != null) {
            checkSignalTimer.cancel();
            checkSignalTimer = null;
        }
        if(recordingInfoTimer != null) {
            recordingInfoTimer.cancel();
            recordingInfoTimer = null;
        }
    }

    /**
     * Looks up the child views of the display and sets the initial preview state from the driver
     * right away, instead of waiting for the first timer tick.
     */
    private void initDisplay() {
        recorderView = (RecorderView) display.findViewById(R.id.rd_view);
        noSignalView = display.findViewById(R.id.rd_no_signal);
        lowSpaceLimitView = display.findViewById(R.id.rd_low_space_limit);
        recordingView = display.findViewById(R.id.rd_recording);
        recTime = (TextView) display.findViewById(R.id.rec_time);
        if (recorderDriver.isSignalStable()) {
            showPreview();
        } else {
            hidePreview();
        }
    }

    private void hidePreview() {
        recorderView.setVisibility(View.GONE);
        noSignalView.setVisibility(View.VISIBLE);
    }

    private void showPreview() {
        recorderView.setVisibility(View.VISIBLE);
        noSignalView.setVisibility(View.GONE);
    }

    public void onPause() {
        stopTimers();
    }

    public void onResume() {
        log.info("Start timers");
        startTimers();
    }

    public void onStop() {
        // Only switches the driver input to NONE; the timers keep running until onPause.
        setInput(Input.NONE);
    }

    /**
     * Returns false without touching the camera when there is no signal, space is low or camera
     * parameters are missing. If prepare or start fails, abandonStart undoes the setup and a
     * RuntimeException is thrown. The output name is filename, an underscore, the current list
     * size and .mp4: with an empty list and filename "trip", the first segment is trip_0.mp4 and
     * the restart after a split writes trip_1.mp4.
     */
    public boolean startRecording(final File path, final String filename, final List<File> files ) {
        log.debug("startRecording");
        boolean result = false;
        if( noSignal ) {
            log.warn("Trying to start recording with NO SIGNAL");
            return false;
        } else if( lowSpaceLimitReached ) {
            log.warn("Not enough free space to start recording");
            return false;
        }
        // Stored so the space check in the signal timer and the return value of stopRecording use
        // this recording's directory and list.
        videoFilesPath = path;
        videoFiles = files;
        Camera camera = recorderView.getCamera();

        Parameters camParams = recorderView.getCamParams();
        if( camParams == null ) {
            log.error("Camera parameters is null, unable to start recording");
            return false;
        }
        setCameraParameters(camParams);
        camera.setParameters(camParams);

        mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder.setCamera can use it; abandonStart
        // locks it again on failure.
        camera.unlock();

        mediaRecorder.setCamera( camera );

        // Set sources
        if( recordAudio ) {
            try { mediaRecorder.setAudioSource( audioSource ); } catch (Throwable t) {
                log.warn("Unable to set audio source", t);
            }
        }
        // MediaRecorder needs its sources set before setOutputFormat, and encoders, bitrate, size
        // and rate set after it, so this order must be kept.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if( recordAudio ) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        mediaRecorder.setVideoEncodingBitRate( bitrate );
        mediaRecorder.setVideoSize( width, height );
        mediaRecorder.setVideoFrameRate( frameRate );
        // Set the video output file
        File file = new File( path, filename + "_"+ files.size() +".mp4");
        files.add( file );
        mediaRecorder.setOutputFile( file.getAbsolutePath() );

        // Counts every segment in the list, including files added by earlier splits.
        recordingFileCounts = files.size();
        // The old checker is cancelled before it is replaced, so a restart never leaves two
        // checkers splitting the same recording.
        if( recTimeChecker != null ) recTimeChecker.cancel();
        // Runs as a daemon timer, so this timer alone does not keep the JVM alive.
        recTimeChecker = new Timer( true );
        recTimeChecker.scheduleAtFixedRate( new TimerTask() {
            int counter = 0;
            @Override
            public void run() {
                if(recording) {
                    // Estimate the file size from elapsed time and bitrate
                    recordingTime = System.currentTimeMillis() - recTimeStart;
                    // The size is estimated, not read from the file: whole elapsed seconds times
                    // bits per second divided by 8. The default 2,000,000 bit/s gives 250,000
                    // bytes/s, so 500,000,000 is passed at 2001 s, about 33 minutes.
                    recordingSize = (recordingTime / 1000L) * bitrate / 8L;
                    if( counter++ % 10 == 0 ) {
                        log.info("Rec size: " + StringUtils.bytes( recordingSize));
                    }
                    // On a split, the checker cancels itself and stops and releases the recorder.
                    // A separate timer then calls startRecording with the same path, name and list
                    // after recRestartDelay, which creates a fresh MediaRecorder and checker.
                    if (recordingSize > maxFileSize) {
                        recTimeChecker.cancel();
                        recTimeChecker = null;
                        try {
                            stopRecording();
                        } catch (Exception e) {
                            log.error("Unable to stop recording", e);
                        }
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                log.info("Restarting recording");
                                try {
                                    startRecording(path, filename, files);
                                } catch (Exception e) {
                                    log.error("Unable to start recording", e);
                                }
                            }
                        }, recRestartDelay);
                    }
                }
            }
        }, 1000, 1000 );

        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            abandonStart(camera);
            throw new RuntimeException("Unable to prepare media recorder", e);
        }

        try {
            mediaRecorder.start();
            recording = true;
            handler.sendEmptyMessage(MSG_REC_SHOW);
            // Set only after start returns, so the elapsed time and size estimate exclude prepare
            // and start latency.
            recTimeStart = System.currentTimeMillis();
            log.debug("MediaRecorder started");
            result = true;
        } catch (Exception e) {
            abandonStart(camera);
            throw new RuntimeException("Unable to start media recorder", e);
        }
        return result;
    }

    /**
     * Undoes a start that failed: the time checker stops, the MediaRecorder is reset and released
     * and the camera is locked again for the preview.
     */
    private void abandonStart(Camera camera) {
        recTimeChecker.cancel();
        mediaRecorder.reset();
        mediaRecorder.release();
        camera.lock();
    }

    public List<File> stopRecording() {
        return stopRecording(true);
    }

    public List<File> stopRecording(boolean release) {
        log.debug("stopRecording - release: "+ release);
        // Cleared first, so the timers stop updating and the indicator is hidden even if stop
        // fails.
        recording = false;
        handler.sendEmptyMessage(MSG_REC_HIDE);
        handler.sendMessage( message( MSG_REC_TIME, -1 ) );
        try {
            mediaRecorder.stop();  // stop the recording
        }
        catch ( Throwable t ) {
            log.error( "Unable to stop recording", t );
            // On a failed stop, the caller gets an empty list instead of the segment list; the
            // finally block still resets the recorder.
            return new ArrayList<File>();
        }
        finally {
            // Reset and released whether or not stop succeeded.
            mediaRecorder.reset(); // set state to be initial
            // With release false, the reset recorder object is kept; startRecording still creates
            // a new one.
            if (release) {
                mediaRecorder.release();
            }
        }

        log.debug("MediaRecorder stopped");
        // The same list passed to startRecording, now holding every segment file added to it.
        return videoFiles;
    }



    /**
     * Sets picture and preview size to width by height, and passes vendor-specific keys as strings
     * through Camera.Parameters.set. Nothing reaches the camera until setParameters is called,
     * which startRecording does right after this.
     */
    public void setCameraParameters( Camera.Parameters camParams ) {
        OutputDataConfig configRec = config.get(OutputDataConfig.class);

        camParams.setPictureSize(width, height);
        camParams.setPreviewSize(width, height);
        camParams.set("traveling-res", 13 );
        // Uses the configured travelling mode, or 2 when the config has none.
        camParams.set("traveling-mode", configRec.getRecorderTravellingMode() != null ? configRec.getRecorderTravellingMode().intValue() : 2 );
        camParams.set("traveling-mem-format", 0x8 );
        camParams.set("main-input-source", 0x17 );
        camParams.set("traveling-frame-rate", frameRate);
        camParams.set("traveling-speed", 0x2 );
    }

    public Camera getCamera() {
        return recorderView.getCamera();
    }

    public Parameters getCameraParams() {
        return recorderView.getCamParams();
    }

    /**
     * frameRate takes effect at the next startRecording; bitrate and maxFileSize are also read by
     * the size checker on each tick.
     */
    public void setFrameRate( int frameRate ) {
        this.frameRate = frameRate;
    }

    public void setBitrate( int bitrate ) {
        this.bitrate = bitrate;
    }

    public void setMaxFileSize( long maxFileSize ) {
        this.maxFileSize = maxFileSize;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isNoSignal() {
        return noSignal;
    }


    public void setRecRestartDelay(int recRestartDelay) {
        this.recRestartDelay = recRestartDelay;
    }
}
