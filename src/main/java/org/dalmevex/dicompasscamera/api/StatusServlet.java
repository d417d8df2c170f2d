/*
 * Reports the state of the foreground patient images activity as JSON: counts of captured images
 * and videos, recorder signal and recording progress, and whether free storage is below the
 * configured limit. Fields are filled in steps, each only when its source exists, so the reply may
 * lack the recording and storage fields. When no patient images activity is current, a 400 code is
 * returned inside an HTTP OK body.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.activity.PatientImagesActivity;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.impl.CapturedItem;
import org.dalmevex.dicompasscamera.recorder.Recorder;
import org.dalmevex.dicompasscamera.source.CameraVideoSource;
import org.dalmevex.dicompasscamera.source.DicompassRecorderSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusServlet extends Servlet {

    private static final Logger log = LoggerFactory.getLogger(StatusServlet.class);

  @Override
  public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream is, NanoHTTPD.IHTTPSession session) throws Exception {
    final PatientImagesActivity activity = app.getCurrentPatientImagesActivity();

    if (activity != null) {
      final StatusRs rs = new StatusRs();

      int videos = 0;
      int images = 0;
      // Any item type other than VIDEO or IMAGE is counted in neither total.
      for (CapturedItem item: activity.getCapturedItems()) {
        switch (item.getItem().type) {
          case VIDEO:
            videos++;
            break;
          case IMAGE:
            images++;
            break;
        }
      }

      rs.setImages(images);
      rs.setVideos(videos);

      final CameraVideoSource cvs = activity.getCameraVideoSource();

      // Recorder state comes only from a DicompassRecorderSource; with any other source, or a null
      // recorder, noSignal is false and no recording fields are set.
      if (cvs instanceof  DicompassRecorderSource) {
        final Recorder recorder = ((DicompassRecorderSource) cvs).getRecorder();

        if (recorder != null) {
          rs.setNoSignal(recorder.isNoSignal());
          rs.setRecording(recorder.isRecording());
          // Recording details are set only while recording. The recording time is divided by 1000
          // and truncated to whole seconds, e.g. 65432 gives 65.
          if (rs.isRecording()) {
            rs.setRecordingFileCount(recorder.getRecordingFileCounts());
            rs.setRecordingTime((int) (recorder.getRecordingTime()/1000));
            rs.setRecordingSize(recorder.getRecordingSize());
          }
        }

      } else {
        rs.setNoSignal(false);
      }

      if (DicompassCamera.STORAGE_DIR != null) {
        // Usable bytes are converted to whole megabytes, e.g. 1572864000 bytes gives 1500 MB,
        // before comparing with the low space limit, which is in MB.
        final long sizeMb = DicompassCamera.STORAGE_DIR.getUsableSpace()/1024/1024;
        // The flag is only ever set to true; above the limit it stays null rather than false.
        if (sizeMb < app.getConfig().get(OutputDataConfig.class).getLowSpaceLimit()) {
          rs.setFreeSpaceLimitReached(true);
        }
      }

      return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8", gson.toJson(rs));
    }

    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8",
        gson.toJson(new GeneralRs(HttpURLConnection.HTTP_BAD_REQUEST, "Patient image activity is not on foreground")));
  }
}
