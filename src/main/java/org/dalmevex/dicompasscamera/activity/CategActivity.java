/*
 * Walks the user through categorising an image. They tap the body outline, choose among the body
 * parts under the tap, answer each localization axis of that part in turn, and then pick a
 * pathology. The result, a text description and the part's DICOM code, goes back to the caller.
 * The state field records the current step. Each step shows a ListSelectionFragment in
 * localization_container, and back() undoes one step by reading state and rebuilding the previous
 * fragment. Parts are filtered by the configured active list, and with none active the flow starts
 * directly at pathology selection. The whole-body menu item skips part selection.
 */
package org.dalmevex.dicompasscamera.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.Area;
import org.dalmevex.dicompasscamera.config.BodyPart;
import org.dalmevex.dicompasscamera.config.BodyParts;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.config.Localization;
import org.dalmevex.dicompasscamera.config.LocalizationItem;
import org.dalmevex.dicompasscamera.config.Rect;
import org.dalmevex.dicompasscamera.ui.DrawableAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_categ)
public class CategActivity extends RoboFragmentActivity
	implements BodyPartsFragment.OnBodyPartSelectedListener, LocalizationAxisFragment.OnLocalizationSelectedListener,
        StringListFragment.OnStringSelectedListener
{

	enum State {
		BODY_PART_IMAGE_SELECT,
		BODY_PART_LIST_SELECT,
		LOCALIZATION_SELECT,
		PATHOLOGY_SELECT;
	}
	
	private static final Logger log = LoggerFactory.getLogger(CategActivity.class);

	private BodyParts bodyParts;
	private String pathology;
	/**
	 * Candidate parts under the last successful tap, kept so back() can show the same list again.
	 */
	private BodyPart[] selectedParts;
	private BodyPart selectedPart;
	/**
	 * Localization axes of the selected part; locIndex is the axis being asked now.
	 */
	private Localization[] locAxes;
	private int locIndex;

	@InjectView(R.id.body_figure)
	ImageView bodyFigure;
	private CategConfig config;
	/**
	 * One entry per axis answered with a non-null item, in order. It is used as a stack when
	 * stepping back and is read by getDescription.
	 */
	private List<LocalizationItem> localizations = new ArrayList<LocalizationItem>();
	private State state = State.BODY_PART_IMAGE_SELECT;
	private MenuItem wholeBodyBtn;
	private ListSelectionFragment<?> currentFragment;
	private int activePartsCount;

	/**
	 * Maps a touch point into image coordinates of the 500x1300 figure. Scale is fixed by the view
	 * side matching the 1300 px image height, and the figure is assumed centred. Example: a 650 px
	 * tall portrait view gives scale 0.5, width 250, so on a 400 px wide view the inset is 75 and
	 * touch x 200 maps to 250. In landscape the image is rotated by 270 degrees, so x and y are
	 * swapped on return and the image x runs from the bottom of the view up.
	 */
	private float[] coords(ImageView bodyFigure, MotionEvent evt, boolean rotate) {
		float x = evt.getX(evt.getActionIndex());
		float y = evt.getY(evt.getActionIndex());
		float scale;
		if(rotate) {
			scale = bodyFigure.getWidth()/(float)IMG_HEIGHT;
		}
		else {
			scale = bodyFigure.getHeight()/(float)IMG_HEIGHT;
		}
		float w = (rotate ? IMG_HEIGHT : IMG_WIDTH)*scale;
		float h = (rotate ? IMG_WIDTH : IMG_HEIGHT)*scale;
		float xInset = (bodyFigure.getWidth()-w)/2;
		float yInset = (bodyFigure.getHeight()-h)/2;
		x -= xInset;
		y -= yInset;
		if(rotate) {
			// Landscape example: a 650 by 400 view gives scale 0.5, w 650 and h 250, so xInset is
			// 0 and yInset is 75. A touch at (325, 200) becomes y 125 and returns (500 - 250, 650)
			// = (250, 650), the image centre.
			return new float[] { IMG_WIDTH - y/scale, x/scale };
		}
		else {
			return new float[] { x/scale, y/scale };
		}
	}

	private static final int IMG_WIDTH = 500;
	private static final int IMG_HEIGHT = 1300;

	private void setBodyFigure(String sex, BodyPart part) {
		if(bodyFigure != null) {
			int resource;
			if("F".equals(sex)) {
				resource = R.drawable.outline_female;
			}
			else {
				resource = R.drawable.outline_male;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The Canvas below draws onto the decoded bitmap, and Canvas needs a mutable bitmap.
			opts.inMutable = true;
			// Keeps the bitmap at the resource's pixel size instead of density-scaling it, so the
			// rectangle coordinates drawn below land in the same pixel space on any screen.
			opts.inScaled = false;
	    	Bitmap b = BitmapFactory.decodeResource(getResources(), resource, opts);
	    	if(part != null) {
	    		Area area;
	    		if("F".equals(sex)) {
	    			area = part.getFemale();
	    		}
	    		else {
	    			area = part.getMale();
	    		}
	    		Canvas c = new Canvas(b);
	    		Paint p = new Paint();
	    		p.setColor(Color.rgb(0xFF, 0x00, 0x00));
	    		p.setAlpha(0x80);
	    		p.setStyle(Paint.Style.FILL);
		    	p.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));

		    	// Each configured rectangle of the part's area for this sex is filled as a
		    	// blurred, half-transparent red oval.
		    	for(Rect rect : area.getRects()) {
		    		c.drawOval(new RectF(rect.getX1().intValue(), rect.getY1().intValue(), rect.getX2().intValue(),
		    				rect.getY2().intValue()), p);
		    	}
	    	}
	    	// The outline is turned 270 degrees in landscape; coords() undoes the same rotation
	    	// when mapping touches.
	    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    		Matrix m = new Matrix();
	    		m.postRotate(270);
	    		Bitmap s = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), true);
	    		b = Bitmap.createBitmap(s, 0, 0, s.getWidth(), s.getHeight(), m, true);
	    		bodyFigure.setImageBitmap(b);
	    	}
	    	else {
	    		bodyFigure.setImageBitmap(b);
	    	}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final CategConfig categConfig = ((DicompassCamera)getApplication()).getConfig().get(CategConfig.class);
		bodyParts = ((DicompassCamera)getApplication()).getConfig().get(BodyParts.class);
		// The profile is loaded only when no localizations are present yet. A load failure is just
		// logged, so the screen continues with whatever the config holds.
		if(bodyParts.getLocalizations() == null || bodyParts.getLocalizations().isEmpty()) {
			try {
				bodyParts.load();
			} catch (Throwable e) {
				log.error("Unable to load body parts profile", e);
			}
		}
		final Set<String> activeParts = new HashSet<String>();
		// Builds the set of active part names from the semicolon-separated setting. Only a setting
		// that is exactly "*" activates every part: with "HEAD;*", only HEAD is active.
		for(String part : categConfig.getBodyParts().split(";")) {
			if(!"*".equals(part)) {
				activeParts.add(part);
			}
		}
		activePartsCount = 0;
		for(BodyPart p : bodyParts.getParts()) {
			p.setActive("*".equals(categConfig.getBodyParts()) || activeParts.contains(p.getName()));
			if(p.isActive()) {
				++activePartsCount;
			}
		}
		config = ((DicompassCamera)getApplication()).getConfig().get(CategConfig.class);
		final String sex = getIntent().getStringExtra("sex");
		
		if(activePartsCount > 0) {
			setBodyFigure(sex, null);
			// Returns true for every touch, so down, move and up events all run the hit test. Once
			// a hit shows the list, state changes and later touches are ignored until back()
			// returns to image selection.
			bodyFigure.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent evt) {
					if(state == State.BODY_PART_IMAGE_SELECT) {
						if(activePartsCount > 0) {
                            boolean rotate = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                            float[] coords = coords(bodyFigure, evt, rotate);
                            List<BodyPart> parts = bodyParts.getBodyParts(coords[0], coords[1], sex);
                            if(!parts.isEmpty())
                            {
                                state = State.BODY_PART_LIST_SELECT;
                                selectedParts = parts.toArray(new BodyPart[parts.size()]);
                                currentFragment = BodyPartsFragment.newInstance(selectedParts);
                                currentFragment.show(CategActivity.this, R.id.localization_container, false);
                            }
                        }
						else {
							startPathologySelection();
						}
                    }
					return true;
				}
			});
		}
		else if(activePartsCount == 0){
			startPathologySelection();
		}
	}

	private int getWholeBodyIcon() {
		final String sex = getIntent().getStringExtra("sex");
		if("F".equals(sex)) {
			return R.string.fa_female;
		}
		else {
			return R.string.fa_male;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_categ, menu);
		wholeBodyBtn = menu.findItem(R.id.action_whole_body);
		if(wholeBodyBtn != null) {
			DrawableAwesome icon = new DrawableAwesome(this);
			icon.setText(getString(getWholeBodyIcon()));
			icon.setTextSize(getResources().getDimension(R.dimen.icon));
			wholeBodyBtn.setIcon(icon);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean ret;
		if (id == R.id.action_whole_body) {
			// Stands in a synthetic WHOLEBODY part and clears earlier localizations, so the
			// description reflects only this choice and any pathology.
			selectedPart = new BodyPart("WHOLEBODY");
			localizations = new ArrayList<LocalizationItem>();
			if(!config.getPathologies().isEmpty()) {
				startPathologySelection();
			}
			else {
				returnResults();
			}
			ret = true;
		}
		else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private void updateTitle() {
		setTitle(getString(R.string.title_activity_categ)+": "+getDescription());
	}
	
	private void returnResults() {
		final Intent data = new Intent();
		data.putExtra("description", getDescription());
		// The body-part extra is null when no part was chosen.
		data.putExtra("body-part", selectedPart != null ? selectedPart.getDicom() : null);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Example: part Knee marked for use in the description, localization abbreviations L and ANT,
	 * and pathology Fracture give "Knee L ANT Fracture". If the part is not used in the
	 * description, the result starts with a space: " L ANT Fracture".
	 */
	private String getDescription() {
		final StringBuilder str = new StringBuilder();
		if(selectedPart != null && selectedPart.isUseInDescription()) {
			str.append(selectedPart.getName());
		}
		for(LocalizationItem loc : localizations) {
			str.append(" ");
			str.append(loc.getAbbr());
		}
		if(pathology != null) {
			str.append(" ");
			str.append(pathology);
		}
		return str.toString();
	}

	@Override
	public void onListFragmentDismiss(ListSelectionFragment<?> fragment) {
		fragment.hide(true);
		currentFragment = null;
		back();
	}

	/**
	 * Hides the whole-body action while a pathology is chosen; back() shows it again when leaving
	 * this step.
	 */
	private void startPathologySelection() {
		if(wholeBodyBtn != null) {
			wholeBodyBtn.setVisible(false);
		}
		state = State.PATHOLOGY_SELECT;
		// One pathology per line, with the localized "unspecified" label placed first. Example:
		// "A\nB" gives [unspecified, A, B].
		String[] pathologies = config.getPathologies().split("\n");
		String[] p = new String[pathologies.length+1];
		System.arraycopy(pathologies, 0, p, 1, pathologies.length);
		p[0] = getString(R.string.unspecified_value);
		currentFragment = StringListFragment.newInstance(p, true);
		currentFragment.show(this, R.id.localization_container, false);
	}

	@Override
	public void onBodyPartSelected(BodyPart part) {
		localizations = new ArrayList<LocalizationItem>();
		selectedPart = part;
		setBodyFigure(getIntent().getStringExtra("sex"), selectedPart);
		pathology = null;
		locAxes = part.getLocalizations();
		locIndex = 0;
		updateTitle();
		if(locAxes.length > 0) {
			state = State.LOCALIZATION_SELECT;
			currentFragment = LocalizationAxisFragment.newInstance(selectedPart, locIndex);
			currentFragment.show(this, R.id.localization_container, false);
		}
		else if(!config.getPathologies().isEmpty()) {
			startPathologySelection();
		}
		else {
			returnResults();
		}
	}

	@Override
	public void onLocalizationSelected(BodyPart part, int axis, LocalizationItem item) {
		// A null item means the axis was skipped: nothing is recorded, but the flow still moves to
		// the next axis.
		if(item != null) {
			localizations.add(item);
			updateTitle();
		}
		if(locIndex < locAxes.length-1) {
			++locIndex;
			currentFragment = LocalizationAxisFragment.newInstance(selectedPart, locIndex);
			currentFragment.show(this, R.id.localization_container, false);
		}
		else {
			startPathologySelection();
		}
	}

	@Override
    public void onStringSelected(String str) {
		pathology = str;
		returnResults();
	}

	/**
	 * Undoes one step from the current state and returns false only in BODY_PART_IMAGE_SELECT,
	 * where there is no earlier step, letting onBackPressed fall through to the default.
	 */
	private boolean back() {
		boolean ret = true;
		switch(state) {
		case LOCALIZATION_SELECT:
			if(!localizations.isEmpty()) {
				localizations.remove(localizations.size()-1);
				updateTitle();
			}
			if(locIndex > 0) {
				--locIndex;
				currentFragment = LocalizationAxisFragment.newInstance(selectedPart, locIndex);
				currentFragment.show(this, R.id.localization_container, true);
			}
			else if(selectedParts != null) {
				selectedPart = null;
				setBodyFigure(getIntent().getStringExtra("sex"), null);
				state = State.BODY_PART_LIST_SELECT;
				currentFragment = BodyPartsFragment.newInstance(selectedParts);
				currentFragment.show(this, R.id.localization_container, true);
			}
			break;
		case BODY_PART_LIST_SELECT:
			// The list fragment has already been hidden by the caller, so only the state and title
			// need resetting.
			state = State.BODY_PART_IMAGE_SELECT;
			setTitle(R.string.title_activity_categ);
			break;
		case PATHOLOGY_SELECT:
			if(!localizations.isEmpty()) {
				if(!localizations.isEmpty()) {
					localizations.remove(localizations.size()-1);
					updateTitle();
				}
				state = State.LOCALIZATION_SELECT;
				// locIndex still points at the last axis, so this reopens the final axis question.
				currentFragment = LocalizationAxisFragment.newInstance(selectedPart, locIndex);
				currentFragment.show(this, R.id.localization_container, true);
			}
			else if(selectedParts != null) {
				selectedPart = null;
				setBodyFigure(getIntent().getStringExtra("sex"), null);
				state = State.BODY_PART_LIST_SELECT;
				currentFragment = BodyPartsFragment.newInstance(selectedParts);
				currentFragment.show(this, R.id.localization_container, true);
			}
			else {
				state = State.BODY_PART_IMAGE_SELECT;
			}
			if(wholeBodyBtn != null) {
				wholeBodyBtn.setVisible(true);
			}
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
	

	@Override
	public void onBackPressed() {
		// The visible fragment is hidden before back() shows its replacement.
		if(currentFragment != null) {
			currentFragment.hide(true);
			currentFragment = null;
		}
		if(!back()) {
			super.onBackPressed();
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redraws the outline for the new orientation, keeping the current part highlighted, when
		// the activity handles the change itself.
		setBodyFigure(getIntent().getStringExtra("sex"), selectedPart);
	}
}
