/*
 * A camera recording screen that builds a Recorder for the HDMI input from the app's output
 * settings and opens the recorder camera once its view exists. Its three buttons do not drive the
 * Recorder directly: each click becomes a RecorderEvent that is sent to every registered
 * RecorderEventListener. Other code can change the screen through getHandler(), posting
 * HIDE_CONTROLS, SHOW_CONTROLS or FILE_CREATION_ERROR. These messages are handled on the looper of
 * the thread that built the fragment.
 */
package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.impl.Cameras;
import org.dalmevex.dicompasscamera.impl.DefaultClickListener;
import org.dalmevex.dicompasscamera.recorder.Recorder;
import org.dalmevex.dicompasscamera.recorder.RecorderDriver;
import org.dalmevex.dicompasscamera.recorder.RecorderEvent;
import org.dalmevex.dicompasscamera.recorder.RecorderEventListener;
import org.dalmevex.dicompasscamera.recorder.RecorderEventSource;
import org.dalmevex.dicompasscamera.recorder.RecorderView;
import org.dalmevex.dicompasscamera.ui.ButtonAwesome;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class RecorderFragment extends RoboFragment implements RecorderEventSource {
    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(RecorderFragment.class);

    /**
     * Message codes read from msg.what by the handler below; any other code is ignored.
     */
    public static final int HIDE_CONTROLS = 1;
    public static final int SHOW_CONTROLS = 2;
    public static final int FILE_CREATION_ERROR = 3;

    @InjectView(R.id.rec_btn)
    ButtonAwesome videoBtn;

    @InjectView(R.id.shutter_btn)
    ButtonAwesome shutterBtn;

    @InjectView(R.id.done_btn)
    ButtonAwesome doneBtn;

    @InjectView(R.id.display_stub)
    private ViewStub displayStub;

    View display;
    private Recorder recorder;

    private List<RecorderEventListener> listeners = new ArrayList<>();

    /**
     * Built without a Looper argument, so it runs handleMessage on the looper of the thread that
     * creates the fragment. This lets the control-visibility and error code below touch views even
     * when a message is posted from another thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_CONTROLS:
                    setControlVisibility(false);
                    break;
                case SHOW_CONTROLS:
                    setControlVisibility(true);
                    break;
                // getActivity() is null once the fragment is detached, so this message is only
                // meaningful while the screen is shown.
                case FILE_CREATION_ERROR:
                    UIUtils.error(getActivity(), R.string.file_creation_failed);
                    break;
            }
        }
    };

    public View getDisplay() {
        return display;
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public Handler getHandler() {
        return handler;
    }

    public static RecorderFragment newInstance() {
        return new RecorderFragment();
    }

    public RecorderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recorder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stub is inflated before display is looked up further down, so a view that the stub
        // brings in can be found there.
        displayStub.inflate();
        shutterBtn.setOnClickListener(new DefaultClickListener() {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                fireRecorderEvent(new RecorderEvent(RecorderEvent.Action.IMAGE));
            }
        });
        videoBtn.setOnClickListener(new DefaultClickListener() {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                fireRecorderEvent(new RecorderEvent(RecorderEvent.Action.VIDEO));
            }
        });
        // Fires VIDEO_STOP before the fragment removes itself, so listeners get the stop while the
        // fragment is still attached. The host activity must be a PatientImagesActivity or the
        // cast below throws.
        doneBtn.setOnClickListener(new DefaultClickListener() {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                fireRecorderEvent(new RecorderEvent(RecorderEvent.Action.VIDEO_STOP));
                ((PatientImagesActivity)getActivity()).setAddPhotoButtonVisibility(true);
                getActivity().getSupportFragmentManager().beginTransaction().remove(RecorderFragment.this).commit();
            }
        });

        display = view.findViewById(R.id.display);

        // All recorder settings come from the application-wide Config, read once here; later
        // settings changes do not reach this Recorder.
        Config config = ((DicompassCamera) getActivity().getApplication()).getConfig();
        recorder = new Recorder(RecorderDriver.Input.HDMI, display, config);
        OutputDataConfig cfg = config.get(OutputDataConfig.class);
        // The bitrate setting is multiplied by 1000, for example 5000 becomes 5,000,000.
        recorder.setBitrate(cfg.getVideoBitrate() * 1000);
        recorder.setFrameRate(cfg.getVideoFramerate());
        // The long literal makes this multiplication use long arithmetic. For example, 4000 gives
        // 4,000,000,000, which would overflow an int because the int maximum is 2,147,483,647.
        recorder.setMaxFileSize(cfg.getMaxFileSize() * 1000000L);
        recorder.setRecRestartDelay(cfg.getRestartRecordingDelay());

        // Opened last, after the Recorder has been set up.
        Cameras.getInstance().open(RecorderView.CAMERA_ID);
    }

    @Override
    public void addRecorderEventListener(RecorderEventListener listener) {
        // Add, remove and the snapshot in fireRecorderEvent all lock the same list, so
        // registration may happen from any thread.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeRecorderEventListener(RecorderEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Copies the listeners to an array while holding the lock and calls them after releasing it. A
     * listener can therefore add or remove listeners during dispatch without a
     * ConcurrentModificationException, and slow listeners don't hold the lock.
     */
    protected void fireRecorderEvent(RecorderEvent event) {
        RecorderEventListener[] listeners;
        synchronized (this.listeners) {
            listeners = this.listeners.toArray(new RecorderEventListener[this.listeners.size()]);
        }
        for (RecorderEventListener listener : listeners) {
            listener.recorderEventOcured(event);
        }
    }

    /**
     * INVISIBLE, not GONE, so the hidden buttons keep their space and the layout does not shift.
     */
    private void setControlVisibility(boolean visible) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        shutterBtn.setVisibility(visibility);
        videoBtn.setVisibility(visibility);
        doneBtn.setVisibility(visibility);
    }
}
