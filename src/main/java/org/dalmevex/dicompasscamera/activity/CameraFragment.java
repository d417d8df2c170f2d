/*
 * Hosts the camera control overlay. onCreate reads the camera id and zoom flag from the arguments
 * that newInstance stores. onViewCreated then opens the camera, reads its parameters and shows or
 * hides the flash, zoom and grayscale controls to match the device and the settings. Each button
 * tap becomes a CameraEvent that fireCameraEvent passes to every registered listener. The listener
 * list is guarded by its own lock, so listeners may be added or removed from other threads. The
 * done button removes the fragment and casts the host to PatientImagesActivity, so the fragment
 * must be hosted there.
 */
package org.dalmevex.dicompasscamera.activity;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.camdriver.CameraEvent;
import org.dalmevex.dicompasscamera.camdriver.CameraEventListener;
import org.dalmevex.dicompasscamera.camdriver.CameraEventSource;
import org.dalmevex.dicompasscamera.config.CameraConfig;
import org.dalmevex.dicompasscamera.impl.Cameras;
import org.dalmevex.dicompasscamera.impl.DefaultClickListener;
import org.dalmevex.dicompasscamera.ui.ButtonAwesome;
import org.dalmevex.dicompasscamera.ui.CameraView;
import org.dalmevex.dicompasscamera.ui.TextAwesome;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class CameraFragment extends RoboFragment implements CameraEventSource {

    private static final Logger log = LoggerFactory.getLogger(CameraFragment.class);

	@InjectView(R.id.camera_view)
	CameraView cameraView;
    @InjectView(R.id.flash_btn)
    ButtonAwesome flashBtn;
    @InjectView(R.id.shutter_btn)
    ButtonAwesome shutterBtn;
    @InjectView(R.id.zoom_in_btn)
    ButtonAwesome zoomInBtn;
    @InjectView(R.id.zoom_out_btn)
    ButtonAwesome zoomOutBtn;
    @InjectView(R.id.done_btn)
    ButtonAwesome doneBtn;
    @InjectView(R.id.grayscale_state)
    TextAwesome grayscaleState;

    /**
     * Registered event receivers; every access locks on this list itself.
     */
    private List<CameraEventListener> listeners = new ArrayList<CameraEventListener>();
    private int cameraId;
    private boolean zoomSWAware;

    public static final String ARG_CAMERA_ID = "CAMERA_ID";
    public static final String ARG_ZOOM_SW_AWARE = "ZOOM_SW_AWARE";

    /**
     * Use this instead of the constructor, otherwise onCreate finds no arguments and cameraId
     * stays 0 and zoomSWAware stays false.
     */
    public static CameraFragment newInstance(int cameraId, boolean zoomSwAware) {
        final CameraFragment fragment = new CameraFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_CAMERA_ID, cameraId);
        args.putBoolean(ARG_ZOOM_SW_AWARE, zoomSwAware);
        fragment.setArguments(args);
        return fragment;
    }

    public CameraFragment() {
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if (getArguments() != null) {
	    	cameraId = getArguments().getInt(ARG_CAMERA_ID);
	    	// The default of true applies only when arguments exist but lack the key; with no
	    	// arguments at all the field keeps false.
	    	zoomSWAware = getArguments().getBoolean(ARG_ZOOM_SW_AWARE, true);
	    }

	}
	
	public void setShutterButtonVisibility(boolean visible) {
		// INVISIBLE keeps the button's layout space, unlike the GONE used for the flash and zoom
		// buttons, so the other controls do not shift.
		shutterBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cameraView.setCamera(cameraId);
    	// If open returns null, params stays null: the flash icon keeps its layout default and the
    	// zoom buttons are hidden.
    	final Camera camera = Cameras.getInstance().open(cameraId);
        Camera.Parameters params=null;
    	if (camera != null) {
            params = camera.getParameters();
    	}

        // effect 1 means the grayscale filter is enabled
        grayscaleState.setVisibility(
                ((DicompassCamera) getActivity().getApplication()).getConfig().get(CameraConfig.class).getEffect() ==
                        CameraConfig.EFFECT_GRAYSCALE ?
                        View.VISIBLE : View.INVISIBLE);
        grayscaleState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.toast(getActivity(), R.string.grayscale_filter);
            }
        });

    	// Flash support is judged by the system feature, not by the camera parameters, so the
    	// button can show even when params is null.
    	final boolean hasFlash = getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (hasFlash) {
	    	flashBtn.setOnClickListener(new DefaultClickListener() {
		
				@Override
				public void onClick(View v) {
					super.onClick(v);
					
					fireCameraEvent(new CameraEvent(CameraEvent.Action.FLASH));
				}
			});

            if (params != null) {
                updateFlashIcons(params.getFlashMode());
            }
        }
        else {
        	flashBtn.setVisibility(View.GONE);
        }

		// Zoom buttons need readable parameters, hardware zoom support and the zoomSWAware
		// argument; if any of the three is missing they are hidden.
		final boolean hasZoom = params != null && params.isZoomSupported() && zoomSWAware;
        shutterBtn.setOnClickListener(new DefaultClickListener() {
			
			@Override
			public void onClick(View v) {
				super.onClick(v);
				
				fireCameraEvent(new CameraEvent(CameraEvent.Action.SHOOT));
			}
		});
        if (hasZoom) {

            zoomInBtn.setOnClickListener(new DefaultClickListener() {
				
				@Override
				public void onClick(View v) {
					super.onClick(v);
					
					fireCameraEvent(new CameraEvent(CameraEvent.Action.ZOOM_IN));
				}
			});
	    	zoomOutBtn.setOnClickListener(new DefaultClickListener() {
				
				@Override
				public void onClick(View v) {
					super.onClick(v);
					
					fireCameraEvent(new CameraEvent(CameraEvent.Action.ZOOM_OUT));
				}
			});
        }
        else {
        	zoomInBtn.setVisibility(View.GONE);
        	zoomOutBtn.setVisibility(View.GONE);
        }
    	doneBtn.setOnClickListener(new DefaultClickListener() {
			
			@Override
			public void onClick(View v) {
				super.onClick(v);
				
                ((PatientImagesActivity) getActivity()).setAddPhotoButtonVisibility(true);
				// Removing the fragment is how the camera view is closed; the host's add-photo
				// button is shown first so the user can start again.
				getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(CameraFragment.this).commit();
			}
		});
    	
	}

    /**
     * Picks the flash button glyph: off gives the ban icon, torch gives the lightbulb, and every
     * other mode, including auto, on or null, gives the flash icon. It can be called again
     * whenever the mode changes.
     */
    public void updateFlashIcons(String flashMode) {
        if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            flashBtn.setText(R.string.fa_ban);
        }
        else if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            flashBtn.setText(R.string.fa_lightbulb_o);
        }
        else {
            flashBtn.setText(R.string.fa_flash);
        }
    }

	@Override
	public void addCameraEventListener(CameraEventListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
		
	}

	@Override
	public void removeCameraEventListener(CameraEventListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under the lock and calls them outside it. A listener can then add or
	 * remove listeners during dispatch without a ConcurrentModificationException, and a slow
	 * listener does not block registration.
	 */
	protected void fireCameraEvent(CameraEvent evt) {
		CameraEventListener[] l;
		synchronized(listeners) {
			l = listeners.toArray(new CameraEventListener[listeners.size()]);
		}
		for(CameraEventListener listener : l) {
			listener.cameraEventOcured(evt);
		}
	}

	public boolean isPreviewing() {
		// cameraView is null until view injection has run, so this returns false before
		// onViewCreated.
		return cameraView != null && cameraView.isPreviewing();
	}
	
}
