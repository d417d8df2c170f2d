/*
 * Shows and edits image, video and FlashAir settings, reading them from the application's Config
 * in load() and writing them back in save(). Spinner positions are stored as-is for the camera
 * type and driver. The image format is stored as its label text, and the resolution as an
 * ImageResolution name. The image-source spinner decides which groups of rows are visible.
 * updateEnabled() runs on every source change and once after load(), so the visible rows always
 * match the selected source.
 */
package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.impl.ImageResolution;
import org.dalmevex.dicompasscamera.util.UIUtils;

import roboguice.inject.InjectView;

public class SettingImageFragment extends SettingFragment {

    @InjectView(R.id.flashair_user)
    EditText flashAirUser;
    @InjectView(R.id.flashair_pwd)
    EditText flashAirPasswd;
    @InjectView(R.id.flashair_dir)
    EditText flashAirDir;
    @InjectView(R.id.flashair_ip)
    EditText flashAirIp;
    @InjectView(R.id.record_audio)
    CheckBox recordAudio;
    @InjectView(R.id.max_filesize)
    EditText maxFileSize;
    @InjectView(R.id.video_fps)
    EditText videoFps;
    @InjectView(R.id.video_bitrate)
    EditText videoBitrate;
    @InjectView(R.id.rec_hotkey)
    EditText recHotkey;
    @InjectView(R.id.shutter_hotkey)
    EditText shutterHotkey;
    @InjectView(R.id.grayscale_filter)
    CheckBox grayscaleFilter;
    /**
     * The selected position is compared with, and saved as, a CameraConfig type constant, so the
     * order of R.array.image_sources must match those constants.
     */
    @InjectView(R.id.cam_src)
    Spinner imageSource;
    @InjectView(R.id.img_resolution)
    Spinner imageRes;
    /**
     * Position 0 is JPEG and position 1 is LE, fixed by the array built in onViewCreated; load()
     * depends on this order.
     */
    @InjectView(R.id.img_format)
    Spinner imageFormat;
    @InjectView(R.id.flashair_delete)
    CheckBox flashAirDelete;
    @InjectView(R.id.cam_driver)
    Spinner cameraDriver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_image,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setSeparator(view, R.id.sep_image, R.string.fa_camera, R.string.images);
        setSeparator(view, R.id.sep_video, R.string.fa_video_camera, R.string.video);
        setSeparator(view, R.id.sep_flashair, R.string.fa_wifi, R.string.flashair);

        // Each spinner gets its items before load() runs, because setSelection needs an adapter
        // with enough entries for the stored position.
        UIUtils.setBasicSpinner(imageFormat, getActivity(), new String[] { OutputDataConfig.FORMAT_JPEG, OutputDataConfig.FORMAT_LE });
        UIUtils.setBasicSpinner(imageRes, getActivity(), R.array.resolutions);
        UIUtils.setBasicSpinner(imageSource, getActivity(), R.array.image_sources);
        UIUtils.setBasicSpinner(cameraDriver, getActivity(), R.array.camera_drivers);

        // Re-applies the row visibility each time the user picks another source. An empty
        // selection changes nothing.
        imageSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateEnabled();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        initHotkeyEditor(shutterHotkey);
        initHotkeyEditor(recHotkey);

        // load() sets the spinner position from code. Calling updateEnabled() directly applies the
        // matching visibility at once, without depending on when the listener fires.
        load();
        updateEnabled();
    }

    /**
     * Reads only the image-source position. The driver spinner is enabled only for the local
     * camera, video rows show only for the recorder type, and image rows and FlashAir rows are
     * mutually exclusive. For example, with TYPE_FLASHAIR selected, the image and video rows are
     * GONE, the FlashAir rows are VISIBLE and the driver is disabled.
     */
    private void updateEnabled() {
        cameraDriver.setEnabled(imageSource.getSelectedItemPosition() == CameraConfig.TYPE_LOCAL_CAMERA);
        int videoVisible = imageSource
                .getSelectedItemPosition() == CameraConfig.TYPE_DICOMPASS_RECORDER ? View.VISIBLE : View.GONE;
        int imageVisible = imageSource
                .getSelectedItemPosition() != CameraConfig.TYPE_FLASHAIR ? View.VISIBLE : View.GONE;
        int flashAirVisible = imageSource
                .getSelectedItemPosition() == CameraConfig.TYPE_FLASHAIR ? View.VISIBLE : View.GONE;

        setGroupVisibility(new int[] { R.id.row_img0, R.id.row_img1 },
                imageVisible);
        setGroupVisibility(
                new int[] { R.id.row_vid0, R.id.row_vid1, R.id.row_vid2,
                        R.id.row_vid3, R.id.row_vid4, R.id.row_vid5 },
                videoVisible);
        setGroupVisibility(new int[] { R.id.row_flashair0, R.id.row_flashair1,
                        R.id.row_flashair2, R.id.row_flashair3, R.id.row_flashair4,
                        R.id.row_flashair5 },
                flashAirVisible);
    }

    /**
     * Looks each row up through the activity rather than the fragment view, and skips any id that
     * is not found there.
     */
    private void setGroupVisibility(int[] ids, int visible) {
        for (int id : ids) {
            View v = getActivity().findViewById(id);
            if (v != null) v.setVisibility(visible);
        }
    }

    private void load() {
        Config config = ((DicompassCamera)getActivity().getApplication()).getConfig();
        OutputDataConfig outCfg = config.get(OutputDataConfig.class);
        CameraConfig camCfg = config.get(CameraConfig.class);

        // Any stored format other than LE, including null, selects position 0 (JPEG).
        imageFormat.setSelection(OutputDataConfig.FORMAT_LE.equals(outCfg.getFormat()) ? 1 : 0);
        // Converts the stored enum name into a spinner position; save() reverses this with
        // valueForIndex.
        imageRes.setSelection(ImageResolution.valueOf(outCfg.getResolution()).getIndex());
        imageSource.setSelection(camCfg.getCameraType());
        cameraDriver.setSelection(camCfg.getCameraDriver());

        // Only the grayscale effect is represented here, so any other stored effect shows as
        // unchecked.
        grayscaleFilter.setChecked(camCfg.getEffect() == CameraConfig.EFFECT_GRAYSCALE);

        shutterHotkey.setText(camCfg.getShutterHotkey());
        recHotkey.setText(camCfg.getRecordHotkey());

        // Numeric settings are shown as plain decimal text. save() parses them back.
        videoBitrate.setText(Integer.toString(outCfg.getVideoBitrate().intValue()));
        videoFps.setText(Integer.toString(outCfg.getVideoFramerate().intValue()));
        maxFileSize.setText(Integer.toString(outCfg.getMaxFileSize().intValue()));

        // Boolean.TRUE.equals leaves the box unchecked when the stored value is null.
        recordAudio.setChecked(Boolean.TRUE.equals(outCfg.getRecordAudio()));

        flashAirDir.setText(camCfg.getFlashAirDir());
        flashAirIp.setText(camCfg.getFlashAirIp());
        flashAirPasswd.setText(camCfg.getFlashAirPassword());
        flashAirUser.setText(camCfg.getFlashAirUserName());
        flashAirDelete.setChecked(Boolean.TRUE.equals(camCfg.getFlashAirDelete()));
    }

    @Override
    public void save(Config config) {
        OutputDataConfig outCfg = config.get(OutputDataConfig.class);
        // Saves the item's label text, which is one of the two OutputDataConfig format constants.
        outCfg.setFormat(imageFormat.getSelectedItem().toString());
        outCfg.setResolution(ImageResolution.valueForIndex(imageRes.getSelectedItemPosition()).name());

        CameraConfig camCfg = config.get(CameraConfig.class);
        camCfg.setCameraType(imageSource.getSelectedItemPosition());
        camCfg.setCameraDriver(cameraDriver.getSelectedItemPosition());
        camCfg.setEffect(grayscaleFilter.isChecked() ? CameraConfig.EFFECT_GRAYSCALE : CameraConfig.EFFECT_NONE);

        camCfg.setShutterHotkey(shutterHotkey.getText().toString());
        camCfg.setRecordHotkey(recHotkey.getText().toString());

        outCfg.setVideoBitrate(parseInt(videoBitrate.getText().toString(), 2000));
        outCfg.setVideoFramerate(parseInt(videoFps.getText().toString(), 30));
        // The lower bound keeps the size at least 1: an entry of "0" or "-5" is saved as 1.
        outCfg.setMaxFileSize(Math.max(1, parseInt(maxFileSize.getText().toString(), 30)));

        outCfg.setRecordAudio(recordAudio.isChecked());

        // Normalizes the directory to one leading slash and no single trailing slash. "DCIM/"
        // becomes "/DCIM", and "/" becomes "". Only one trailing slash is removed, so "a//"
        // becomes "/a/".
        String faPath = flashAirDir.getText().toString();
        if(!faPath.startsWith("/")) faPath = "/" + faPath;
        if(faPath.endsWith("/")) faPath = faPath.substring(0, faPath.length()-1);

        camCfg.setFlashAirDir(faPath);
        camCfg.setFlashAirIp(flashAirIp.getText().toString());
        camCfg.setFlashAirPassword(flashAirPasswd.getText().toString());
        camCfg.setFlashAirUserName(flashAirUser.getText().toString());

        camCfg.setFlashAirDelete(flashAirDelete.isChecked());
    }
}
