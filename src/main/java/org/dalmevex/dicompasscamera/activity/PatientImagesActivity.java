/*
 * Captures photos and videos for one patient through a CameraVideoSource chosen from the app's
 * CameraConfig, and lists them as thumbnails in a horizontal gallery with a large preview of the
 * selected item. Each lifecycle, key and activity-result callback is passed on to that source, and
 * finished captures come back through processCapturedItem, which adds a thumbnail and selects it.
 * capturedItems is shared with SaveTask and with a background discard thread, so every access
 * locks on the list itself. The user can crop or delete the selected item, save everything (which
 * finishes with a result flag), or discard all files on back or up navigation; other code can post
 * CMD_ messages to actionHandler.
 */
package org.dalmevex.dicompasscamera.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.camdriver.CameraEvent;
import org.dalmevex.dicompasscamera.camdriver.CameraEventListener;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.dialog.MessageDialogBuilder;
import org.dalmevex.dicompasscamera.impl.CapturedItem;
import org.dalmevex.dicompasscamera.impl.DefaultClickListener;
import org.dalmevex.dicompasscamera.impl.ResizeAnimation;
import org.dalmevex.dicompasscamera.impl.ThumbnailExtractor;
import org.dalmevex.dicompasscamera.impl.WakefulTaskReceiver;
import org.dalmevex.dicompasscamera.recorder.RecorderEvent;
import org.dalmevex.dicompasscamera.recorder.RecorderEventListener;
import org.dalmevex.dicompasscamera.source.CameraImageSourceFactory;
import org.dalmevex.dicompasscamera.source.CameraVideoSource;
import org.dalmevex.dicompasscamera.source.CameraVideoSource.CapturedVideo;
import org.dalmevex.dicompasscamera.task.SaveTask;
import org.dalmevex.dicompasscamera.ui.ButtonAwesome;
import org.dalmevex.dicompasscamera.util.BitmapUtil;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.dalmevex.lib.utils.IOUtils;
import org.dalmevex.lib.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_patient_images)
public class PatientImagesActivity extends BaseActivity {
    /**
     * Command codes for messages posted to actionHandler through getActionHandler, which let other
     * code trigger a save, a photo or a video.
     */
    public static final int CMD_SAVE = 10000;
    public static final int CMD_IMAGE = 10001;
    public static final int CMD_VIDEO = 10002;
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Matched in onActivityResult to refresh the preview and thumbnail after ImageCropActivity
     * returns.
     */
    private static final int REQUEST_IMAGE_CROP = 2;
    /**
     * Height multiplier for the selected thumbnail, e.g. thumbnailHeight 108 gives (int) 151.2 =
     * 151 pixels.
     */
    private static final double ENLARGE_RATIO = 1.4;
    private static final int RESIZE_TIME = 500; // milliseconds
    private static final Logger log = LoggerFactory.getLogger(PatientImagesActivity.class);
    /**
     * Read and changed on the UI thread and by the discard thread started in allowBack, so each
     * access is wrapped in synchronized (capturedItems); SaveTask receives this same list object.
     */
    private List<CapturedItem> capturedItems = new ArrayList<>();
    
    @InjectView(R.id.gallery_parent)
    HorizontalScrollView galleryFrame;

    @InjectView(R.id.gallery)
    LinearLayout gallery;

    /**
     * Set in onCreate to 15% of the shorter screen side, e.g. a 720x1280 screen gives (int) 108.0
     * = 108 pixels.
     */
    private int thumbnailHeight;

    @InjectView(R.id.preview)
    ImageSwitcher preview;

    @InjectView(R.id.delete_btn)
    ButtonAwesome deleteBtn;

    @InjectView(R.id.crop_btn)
    ButtonAwesome cropBtn;

    private Patient patient;

    private Study study;

    /**
     * Lets onStart open the camera automatically only once; later restarts, such as returning from
     * the crop screen, do not capture again.
     */
    private boolean firstStart = true;

    /**
     * These menu items stay null until onCreateOptionsMenu has run.
     */
    private MenuItem addPhotoBtn;

    private MenuItem otherBodyPartBtn;

    /**
     * Both come from intent extras and are handed to SaveTask; seriesDescription also appears in
     * the title.
     */
    private String bodyPartExamined;

    private String seriesDescription;

    private MenuItem saveBtn;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * commands run on the UI thread.
     */
    private Handler actionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CMD_VIDEO:
                    // A video command needs a source that implements RecorderEventListener; any
                    // other source is only logged.
                    if (cameraVideoSource instanceof RecorderEventListener) {
                        ((RecorderEventListener) cameraVideoSource).recorderEventOcured(new RecorderEvent(RecorderEvent.Action.VIDEO));
                    } else {
                        log.error("Unsupported type of CameraVideoSource: " + String.valueOf(cameraVideoSource));
                    }
                    break;
                case CMD_IMAGE:
                    // A camera SHOOT event is used first; a recorder IMAGE event is used only when
                    // the source is not a CameraEventListener.
                    if (cameraVideoSource instanceof CameraEventListener) {
                        ((CameraEventListener) cameraVideoSource).cameraEventOcured(new CameraEvent(CameraEvent.Action.SHOOT));
                    } else if (cameraVideoSource instanceof RecorderEventListener) {
                        ((RecorderEventListener) cameraVideoSource).recorderEventOcured(new RecorderEvent(RecorderEvent.Action.IMAGE));
                    } else {
                        log.error("Unsupported type of CameraVideoSource: " + String.valueOf(cameraVideoSource));
                    }
                    break;
                case CMD_SAVE:
                    // The save is started first, then a Timer thread sends the WakefulTaskReceiver
                    // broadcast 5000 ms later.
                    save(false);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent broadcastIntent = new Intent(PatientImagesActivity.this, WakefulTaskReceiver.class);
                            sendBroadcast(broadcastIntent);
                        }
                    }, 5000l);
                    break;
            }
        }
    };

    /**
     * Created in onCreate, before any of the lifecycle callbacks that are forwarded to it.
     */
    private CameraVideoSource cameraVideoSource;
    /**
     * Target of crop and delete and the item shown in the preview; null when nothing is selected.
     */
    private CapturedItem selectedCapturedItem;


    public Patient getPatient() {
        return patient;
    }

    /**
     * Returns the live list, not a copy, so callers must lock on it like this class does.
     */
    public List<CapturedItem> getCapturedItems() {
        return capturedItems;
    }

    public Handler getActionHandler() {
        return actionHandler;
    }

    public CameraVideoSource getCameraVideoSource() {
        return cameraVideoSource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are keyed by each class's simple name; updateTitle reads patient right away, so
        // the extra must be present.
        patient = (Patient) getIntent().getSerializableExtra(Patient.class.getSimpleName());
        study = (Study) getIntent().getSerializableExtra(Study.class.getSimpleName());
        seriesDescription = getIntent().getStringExtra("description");
        bodyPartExamined = getIntent().getStringExtra("body-part");
        // Hidden until at least two items exist; updateEnabled sets the visibility from then on.
        galleryFrame.setVisibility(View.INVISIBLE);
        updateTitle(0);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Minimum of width and height, so the thumbnail size does not change with orientation.
        thumbnailHeight = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.15);
        // Supplies the two ImageViews that ImageSwitcher alternates between, each filling the
        // switcher.
        preview.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                ImageView myView = new ImageView(getApplicationContext());
                myView.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.FILL_PARENT, ImageSwitcher.LayoutParams.FILL_PARENT));
                return myView;
            }
        });

        preview.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        preview.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        cropBtn.setOnClickListener(new DefaultClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                cropImage();
            }
        });
        deleteBtn.setOnClickListener(new DefaultClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                deletePhotoQuery();
            }
        });
        // The concrete source type is chosen by the factory from CameraConfig and must be ready
        // before onStart forwards to it.
        cameraVideoSource = CameraImageSourceFactory.createCameraImageSource(((DicompassCamera) getApplication()).getConfig().get(CameraConfig.class));
        cameraVideoSource.onCreate(this);
    }

    private void updateTitle(int count) {
        // E.g. count 3 gives "3 <title> <patient name>: <seriesDescription>".
        setTitle(count + " " + getString(R.string.title_activity_patient_images) + " " + patient.getName() + ": " + seriesDescription);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cameraVideoSource.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        cameraVideoSource.onStart(this);
        if (firstStart) {
            // Acts like pressing the add-photo button when the screen first appears.
            firstStart = false; //emulate button click
            capture();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        cameraVideoSource.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraVideoSource.onDestroy(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraVideoSource.onPause(this);
        // Clears the application's reference only if it still points to this instance, so a newer
        // one registered in its own onResume is not cleared.
        if (this.equals(((DicompassCamera) getApplication()).getCurrentPatientImagesActivity())) {
            ((DicompassCamera) getApplication()).setCurrentPatientImagesActivity(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraVideoSource.onResume(this);
        ((DicompassCamera) getApplication()).setCurrentPatientImagesActivity(PatientImagesActivity.this);
    }

    private void updateEnabled() {
        int itemsCount;
        synchronized (capturedItems) {
            itemsCount = capturedItems.size();
        }
        // The strip is shown only for two or more items, since a single item is already in the
        // preview; save, crop and delete need at least one item. The count is read under the lock
        // and the views are updated outside it.
        galleryFrame.setVisibility(itemsCount > 1 ? View.VISIBLE : View.INVISIBLE);
        saveBtn.setVisible(itemsCount > 0);
        cropBtn.setVisibility(itemsCount > 0 ? View.VISIBLE : View.INVISIBLE);
        deleteBtn.setVisibility(itemsCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void setAddPhotoButtonVisibility(boolean visibility) {
        // May be called before the menu exists, when addPhotoBtn is still null.
        if (addPhotoBtn != null) {
            addPhotoBtn.setVisible(visibility);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_patient_images, menu);
        super.setMenuIcon(menu, R.id.photo_add_btn, R.string.fa_camera, getResources().getColor(R.color.actionbar_fg));
        super.setMenuIcon(menu, R.id.save_images_btn, R.string.fa_floppy_o, getResources().getColor(R.color.actionbar_fg));
        // The body-part icon is female only when sex equals "F"; any other value, including null,
        // gets the male icon.
        super.setMenuIcon(menu, R.id.new_body_part, (patient.getSex() != null && "F".equals(patient.getSex())) ? R.string.fa_female : R.string.fa_male, getResources().getColor(R.color.actionbar_fg));
        saveBtn = menu.findItem(R.id.save_images_btn);
        addPhotoBtn = menu.findItem(R.id.photo_add_btn);
        // Starts hidden; other code can show it through setAddPhotoButtonVisibility.
        addPhotoBtn.setVisible(false);
        otherBodyPartBtn = menu.findItem(R.id.new_body_part);
        CategConfig categCfg = ((DicompassCamera) getApplication()).getConfig().get(CategConfig.class);
        // The "other body part" action appears only in wizard categorisation mode.
        otherBodyPartBtn.setVisible(categCfg.getMode() == CategConfig.MODE_WIZARD);
        // saveBtn exists from this point on, so visibility can be synced with the current item
        // count.
        updateEnabled();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        int id = item.getItemId();
        switch (id) {
            case R.id.photo_add_btn:
                capture();
                res = true;
                break;
            case R.id.save_images_btn:
                // Saving is refused with a toast while the source reports an operation that blocks
                // others.
                if (cameraVideoSource != null && cameraVideoSource.allowAnotherOp()) {
                    save(false);
                } else {
                    Toast.makeText(this, R.string.finish_capture_first, Toast.LENGTH_SHORT).show();
                }
                res = true;
                break;
            case R.id.new_body_part:
                if (cameraVideoSource != null && cameraVideoSource.allowAnotherOp()) {
                    // Saves with the flag set, so the result returned to the caller asks for
                    // another body part.
                    save(true);
                } else {
                    Toast.makeText(this, R.string.finish_capture_first, Toast.LENGTH_SHORT).show();
                }
                res = true;
                break;
            default:
                if (id == android.R.id.home) {
                    // When items exist, allowBack shows a dialog and returns false; the event is
                    // then consumed and the dialog decides whether to leave.
                    if (allowBack()) {
                        res = super.onOptionsItemSelected(item);
                    } else {
                        res = true;
                    }
                } else {
                    res = super.onOptionsItemSelected(item);
                }
                break;
        }
        return res;
    }

    private void cropImage() {
        // Does nothing without a selection; the result comes back under REQUEST_IMAGE_CROP.
        if (selectedCapturedItem != null) {
            Intent intent = new Intent(this, ImageCropActivity.class);
            intent.putExtra("file", selectedCapturedItem.getItem().file);
            startActivityForResult(intent, REQUEST_IMAGE_CROP);
        }
    }

    private void deletePhotoQuery() {
        new MessageDialogBuilder(this)
                .setText(R.string.delete_confirmation)
                .setSymbol(R.string.fa_question_circle)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem();
                        // Called after deleteItem so the controls hide once the last item is gone.
                        updateEnabled();
                        UIUtils.toast(PatientImagesActivity.this, R.string.image_deleted);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
    
    /**
     * Removes the selected item and selects a neighbour at the same index, clamped to the list. If
     * nothing is selected, indexOf gives -1, remove fails, and only the title is refreshed.
     */
    private void deleteItem() {
        CapturedItem capturedItemToDel = null;
        synchronized (capturedItems) {
            int idx = capturedItems.indexOf(selectedCapturedItem);
            if (capturedItems.remove(selectedCapturedItem)) {
                capturedItemToDel = selectedCapturedItem;
            }
            if (capturedItemToDel != null) {
                gallery.removeView(capturedItemToDel.getImageView());
                // E.g. [A,B,C] deleting C at 2 gives min(2,1) = 1, so B is selected; deleting the
                // only item gives min(0,-1) = -1, so the selection is cleared.
                idx = Math.min(Math.max(0, idx), capturedItems.size() - 1);
                if (idx >= 0) {
                    select(capturedItems.get(idx));
                } else {
                    select(null);
                }
                // The file is deleted only after the view is removed and the selection has moved.
                IOUtils.delete(capturedItemToDel.getItem().file);
            }
            updateTitle(capturedItems.size());
        }
    }

    /**
     * onDone runs after SaveTask completes: it returns RESULT_OK with the OTHER_BODY_PART flag and
     * closes this screen.
     */
    public void save(final boolean otherBodyPart) {
        new SaveTask(this, capturedItems, patient, study, seriesDescription, bodyPartExamined, ((DicompassCamera) getApplication()).getConfig()) {
            @Override
            protected void onDone(Void res) {
                Intent data = new Intent();
                data.putExtra(PatientActivity.OTHER_BODY_PART, otherBodyPart);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }.execute();
    }

    public void capture() {
        MetaDataConfig metaCfg = ((DicompassCamera) getApplication()).getConfig().get(MetaDataConfig.class);
        // The file prefix is either 16 random characters or the patient id with every character
        // outside A-Z, a-z, 0-9, underscore and hyphen removed, e.g. "AB/12 3" becomes "AB123".
        if (Boolean.TRUE.equals(metaCfg.getRandomFileNames())) {
            cameraVideoSource.setFilePrefix(StringUtils.random(16));
        } else {
            cameraVideoSource.setFilePrefix(patient.getId().replaceAll("[^A-Za-z0-9_-]", ""));
        }
        // A non-null result goes into the gallery; a null result is only logged.
        cameraVideoSource.acquireVideo(PatientImagesActivity.this, new CameraVideoSource.OnVideoCaptured() {
            @Override
            public void onVideoCaptured(CapturedVideo capturedVideo) {
                if (capturedVideo != null) {
                    processCapturedItem(capturedVideo);
                } else {
                    log.error("onVideoCaptured capturedVideo == null");
                }
            }
        });
    }

    private void thumbnailAnimate(ImageView imageView, int height) {
        // Animates the view's height to the given value over RESIZE_TIME milliseconds.
        ResizeAnimation resizeAnimation = new ResizeAnimation(imageView, height);
        resizeAnimation.setDuration(RESIZE_TIME);
        imageView.startAnimation(resizeAnimation);
    }
    
    private void updateThumbnail(final ImageView imageView, CapturedVideo capturedVideo) {
        // The extractor is built with thumbnailHeight, and the bitmap it delivers to onPostExecute
        // is set on the given view; the crop result reuses this to refresh a thumbnail.
        new ThumbnailExtractor(thumbnailHeight) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                imageView.setImageBitmap(bitmap);
            }
        }.execute(capturedVideo);
    }
    
    /**
     * View.setBackground only exists from API 16, and this is called only when SDK_INT is at least
     * JELLY_BEAN (16).
     */
    @TargetApi(16)
    private void setBackground(ImageView view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public void processCapturedItem(CapturedVideo image) {
        final ImageView imageView = new ImageView(this);
        final CapturedItem capturedItem = new CapturedItem(image, imageView);
        LinearLayout.LayoutParams imParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imParams.gravity = Gravity.CENTER_VERTICAL;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final int sdk = android.os.Build.VERSION.SDK_INT;
        // Older platforms fall back to setBackgroundDrawable.
        if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_dropdown_panel_dicompasscamera));
        } else {
            setBackground(imageView, getResources().getDrawable( R.drawable.menu_dropdown_panel_dicompasscamera));
        }
        // Selects the new item once, after its first layout, so its resize animation runs on a
        // laid-out view; for the first item this repeats the select at the add step and does
        // nothing.
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private boolean first = true;

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                if (first) {
                    first = false; //emulate button click
                    select(capturedItem);
                }
            }
        });
        updateThumbnail(imageView, image);
        // The view is added to the gallery before the item joins the list.
        gallery.addView(imageView, imParams);
        synchronized (capturedItems) {
            capturedItems.add(capturedItem);
            // The first item is selected at once so the preview fills without waiting for layout.
            if (capturedItems.size() == 1) {
                select(capturedItem);
            }
            updateTitle(capturedItems.size());
        }
        updateEnabled();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(capturedItem);
            }
        });
    }

    private void setPreviewImage(CapturedVideo capturedVideo) {
        // Builds the preview in doInBackground and applies it in onPostExecute.
        new AsyncTask<CapturedVideo, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(CapturedVideo... capturedVideos) {
                Bitmap bm = null;
                switch (capturedVideos[0].type) {
                    case IMAGE:
                        // Images are decoded at screen size. For videos, getFrameAtTime(-1) lets
                        // the retriever return any frame it treats as representative.
                        bm = BitmapUtil.loadScreenSizeBitmap(capturedVideos[0].file, PatientImagesActivity.this);
                        break;
                    case VIDEO:
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(capturedVideos[0].file.getAbsolutePath());
                            bm = retriever.getFrameAtTime(-1);
                        } catch (Throwable t) {
                            log.error("Unable to load preview from video", t);
                        } finally {
                            // The retriever is released in every case; release failures are only
                            // logged.
                            try { retriever.release(); } catch (java.io.IOException e) { log.error("Unable to release retriever", e); }
                        }
                        break;
                    default:
                        break;
                }
                // Null when decoding failed or the type matched no case; onPostExecute then logs
                // it and leaves the old preview.
                return bm != null ? new BitmapDrawable(getResources(), bm) : null;
            }

            @Override
            protected void onPostExecute(BitmapDrawable bitmapDrawable) {
                super.onPostExecute(bitmapDrawable);
                if (bitmapDrawable != null) {
                    preview.setImageDrawable(bitmapDrawable);
                } else {
                    log.error("Unable to preview captured video");
                }
            }
        }.execute(capturedVideo);
    }
    
    /**
     * Choosing the already selected item does nothing. Otherwise the preview reloads, the chosen
     * thumbnail grows to ENLARGE_RATIO and the rest shrink back to thumbnailHeight, and crop is
     * shown only for images. Passing null clears the selection and preview but leaves the buttons
     * alone.
     */
    private void select(CapturedItem capturedItemToSel) {
        synchronized (capturedItems) {
            if (capturedItemToSel != null) {
                if (selectedCapturedItem == null || !selectedCapturedItem.equals(capturedItemToSel)) {
                    selectedCapturedItem = capturedItemToSel;
                    setPreviewImage(capturedItemToSel.getItem());
                    for (CapturedItem capturedItem : capturedItems) {
                        // Items are matched by their ImageView to find the chosen one.
                        if (!capturedItem.getImageView().equals(capturedItemToSel.getImageView())) {
                            thumbnailAnimate(capturedItem.getImageView(), thumbnailHeight);
                        } else {
                            thumbnailAnimate(capturedItem.getImageView(), (int) (thumbnailHeight * ENLARGE_RATIO));
                        }
                    }
                    animateView(deleteBtn, R.anim.show, true);
                    if (CameraVideoSource.CapturedVideoType.IMAGE.equals(selectedCapturedItem.getItem().type)) {
                        animateView(cropBtn, R.anim.show, true);
                    } else {
                        animateView(cropBtn, R.anim.hide, false);
                    }
                }
            } else {
                selectedCapturedItem = null;
                preview.setImageDrawable(null);
            }
        }
    }

    /**
     * The visibility is set only when the animation ends, so the view keeps its previous state
     * while animating; a null view is ignored.
     */
    private void animateView(final View view, int animId, final boolean visibilityAfter) {
        if (view != null) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), animId);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(visibilityAfter ? View.VISIBLE : View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE_CROP:
                    // The selected item must still be set here, as it was when cropImage started
                    // the crop; the preview and thumbnail are reloaded from it.
                    setPreviewImage(selectedCapturedItem.getItem());
                    updateThumbnail(selectedCapturedItem.getImageView(), selectedCapturedItem.getItem());
                    break;
            }
        }
        // Every result, including those for requests started by the camera source, is also
        // forwarded to it.
        cameraVideoSource.onActivityResult(this, requestCode, resultCode, data);
    }

    public void onBackPressed() {
        if (allowBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Deletes only the files; the list and gallery views stay as they are. It runs on the discard
     * thread, hence the lock.
     */
    public void deleteAllPhotos() {
        synchronized (capturedItems) {
            for (CapturedItem capturedItem : capturedItems) {
                IOUtils.delete(capturedItem.getItem().file);
            }
        }
    }
    
    private boolean allowBack() {
        int photoCount;
        synchronized (capturedItems) {
            photoCount = capturedItems.size();
        }
        // With no items, pending operations are stopped and navigation may go ahead.
        if (photoCount == 0) {
            cameraVideoSource.stopOperationsInProgress();
            return true;
        } else {
            new MessageDialogBuilder(this)
                    .setText(R.string.discard_confirmation)
                    .setSymbol(R.string.fa_question_circle)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirmation, stopping operations and deleting files run on a new
                            // thread while navigation up starts at once; returning false keeps the
                            // caller from navigating itself.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    cameraVideoSource.stopOperationsInProgress();
                                    deleteAllPhotos();
                                }
                            }).start();
                            NavUtils.navigateUpFromSameTask(PatientImagesActivity.this);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The camera source gets the key first; the platform default runs only if the source does
        // not consume it.
        return cameraVideoSource.onKeyUp(this, keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return cameraVideoSource.onKeyDown(this, keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
