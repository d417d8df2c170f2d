/*
 * Runs a FlashAir card session from a single start/stop button. The first press runs
 * FlashAirBeginTask on a shared FAContext built from camera config, and the second press runs
 * FlashAirEndTask, which reports progress numbers and downloaded files. Mode keeps presses from
 * repeating a finished step. If the end step succeeds with new files, the host activity's
 * add-photo button is re-enabled and the fragment removes itself. Any failure shows an OK dialog
 * that brings the button back. The video source, the delete flag and the capture callback are read
 * at the moment of the second press.
 */
package org.dalmevex.dicompasscamera.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.dialog.MessageDialogBuilder;
import org.dalmevex.dicompasscamera.dialog.WaitDialog;
import org.dalmevex.dicompasscamera.flashair.FAContext;
import org.dalmevex.dicompasscamera.flashair.FlashAirBeginTask;
import org.dalmevex.dicompasscamera.flashair.FlashAirEndTask;
import org.dalmevex.dicompasscamera.impl.DefaultClickListener;
import org.dalmevex.dicompasscamera.source.CameraVideoSource;
import org.dalmevex.dicompasscamera.source.FlashAirSource;
import org.dalmevex.dicompasscamera.ui.ButtonAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class FlashAirFragment extends RoboFragment {
  public Handler getHandler() {
    return handler;
  }

  public CameraVideoSource.OnVideoCaptured getOnVideoCaptured() {
    return onVideoCaptured;
  }

  public void setOnVideoCaptured(CameraVideoSource.OnVideoCaptured onVideoCaptured) {
    this.onVideoCaptured = onVideoCaptured;
  }

  public FlashAirSource getVideoSource() {
    return videoSource;
  }

  public void setVideoSource(FlashAirSource videoSource) {
    this.videoSource = videoSource;
  }

  enum Mode {
    INITIALIZED, STARTED, STOPPED
  }

  private Handler handler;
  static private final Logger log = LoggerFactory.getLogger(FlashAirFragment.class);
  @InjectView(R.id.start_stop_btn)
  ButtonAwesome startStopBtn;
  @InjectView(R.id.instructions) TextView instructionsView;
  private FAContext flashAirContext;
  private CameraConfig camCfg;
  /**
   * Mode moves to STARTED only after a successful begin task, and to STOPPED only after an end
   * task that found new files. Failures leave it unchanged, so the next press retries the same
   * step.
   */
  private Mode mode = Mode.INITIALIZED;
  private FlashAirSource videoSource;
  private CameraVideoSource.OnVideoCaptured onVideoCaptured;

  public static FlashAirFragment newInstance() {
    return new FlashAirFragment();
  }

  public FlashAirFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Config is read once, here, so later config changes do not reach this fragment's FAContext.
    camCfg = ((DicompassCamera) getActivity().getApplication()).getConfig().get(CameraConfig.class);
    flashAirContext = new FAContext(camCfg.getFlashAirIp(), camCfg.getFlashAirUserName(),
            camCfg.getFlashAirPassword(), camCfg.getFlashAirDir());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment

    return inflater.inflate(R.layout.fragment_flashair, container, false);
  }
    @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view,savedInstanceState);
    instructionsView.setText(R.string.flashair_instr1);
    startStopBtn.setOnClickListener(new DefaultClickListener() {
      @Override
      public void onClick(View v) {
        super.onClick(v);
        // STOPPED falls through to default and does nothing.
        switch (mode) {
          case INITIALIZED:
            startFlashAir();
            break;
          case STARTED:
            stopFlashAir();
            break;
          default:
            break;
        }
      }
    });
  }



  /**
   * When btnVisibilityChange is true, dismissing the dialog re-shows the button that the task's
   * onStart hid. Every caller here passes true.
   */
  private void flashAirErrorDialog(int msg, final boolean btnVisibilityChange) {
    new MessageDialogBuilder(getActivity()).setText(msg)
            .setSymbol(R.string.fa_wifi)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (btnVisibilityChange) {
                  startStopBtn.setVisibility(View.VISIBLE);
                }
              }
            }).show();
  }

  private void startFlashAir() {
    new FlashAirBeginTask(getActivity()) {
      @Override
      protected void onStart() {
        super.onStart();
        // Hiding the button while the task runs blocks a second press, which would start another
        // task on the same context.
        startStopBtn.setVisibility(View.GONE);
      }
      @Override
      protected void onDone(Boolean res) {
        super.onDone(res);
        if (Boolean.TRUE.equals(res)) {
          mode = Mode.STARTED;
          instructionsView.setText(R.string.flashair_instr2);
          startStopBtn.setText(R.string.fa_stop);
          startStopBtn.setVisibility(View.VISIBLE);
        } else {
          flashAirErrorDialog(R.string.unable_to_connect_to_flashair, true);
        }

      }
    }.execute(new FAContext[] {flashAirContext});
  }

  private void stopFlashAir() {
    // The callback is stored on the shared context before the task starts. onProgressUpdate below
    // also calls the field directly.
    flashAirContext.setOnVideoCaptured(onVideoCaptured);
    // Boolean.TRUE.equals treats a null delete setting as false.
    new FlashAirEndTask(getActivity(),videoSource,Boolean.TRUE.equals(camCfg.getFlashAirDelete())) {
      @Override
      protected void onStart() {
        super.onStart();
        startStopBtn.setVisibility(View.GONE);
      }
      @Override
      protected void onDone(Boolean res) {
        super.onDone(res);
        if (Boolean.TRUE.equals(res)) {
          // A successful run with no new files counts as an error. Mode stays STARTED, so pressing
          // the button again reruns the end task.
          if (!flashAirContext.getNewFiles().isEmpty()) {
            // The next line casts the host to PatientImagesActivity, so any other host activity
            // throws ClassCastException here.
            mode = Mode.STOPPED;
            ((PatientImagesActivity) getActivity()).setAddPhotoButtonVisibility(true);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(FlashAirFragment.this)
                    .commit();
          } else {
            flashAirErrorDialog(R.string.flashair_no_new_imgs, true);
          }
        } else {
          flashAirErrorDialog(R.string.unable_to_connect_to_flashair, true);
        }



      }

      // Returns the largest Integer among the values, skipping other types, or null if there is
      // none. For example, [file, 3, 7] gives 7.
      private Integer max(Object[] values) {
        Integer max = null;
        for (Object val : values) {
          if (val instanceof Integer && (max == null || max < (Integer)val )) {
            max = (Integer) val;
          }
        }
        return max;
      }

      @Override
      protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        WaitDialog waitDialog =  getDialog();
        Integer max = max(values);

        // Progress changes only if a wait dialog exists and the update carried at least one
        // Integer.
        if (waitDialog != null && max != null) {

          waitDialog.setProgress(max);
        }

        // Each File in an update is wrapped as a CapturedVideo and passed to the callback at once,
        // so files can arrive before onDone. If no callback is set, they are dropped.
        for (Object item : values) {
          if (item instanceof File && onVideoCaptured != null) {
            CameraVideoSource.CapturedVideo videoItem = new CameraVideoSource.CapturedVideo();
            videoItem.file = (File)item;
            onVideoCaptured.onVideoCaptured(videoItem);
          }
        }
      }
    }.execute(new FAContext[]{flashAirContext});
  }

}
