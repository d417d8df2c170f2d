/*
 * Robolectric tests of the categorisation screen, covering the body figure, the list steps and the
 * menu. With the wizard mode, confirming on PatientActivity starts CategActivity for a result.
 * Touches on the figure choose a body part, and pick() clicks rows in whichever list fragment sits
 * in localization_container. When the pathology is chosen, CategActivity finishes with a result
 * intent holding "description" and "body-part", and PatientActivity copies both into the intent
 * that starts imaging. Each step depends on the one before it, so the order of the touch and pick
 * calls is the order the screen expects.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.BodyPart;
import org.dalmevex.dicompasscamera.config.BodyParts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Categorisation after a manual patient (mode wizard, the default): figure, part, axes, pathology.
 */
@RunWith(RobolectricTestRunner.class)
public class CategActivityTest {

    /** Picks a row of the list fragment the activity shows now. */
    static void pick(android.support.v4.app.FragmentActivity activity, int container, int position) {
        // Running the queued main-thread work commits the fragment transaction started by the
        // previous touch or pick; without it findFragmentById can still return the previous list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(container)
                .getView().findViewById(R.id.list);
        // No row view is passed and the position doubles as the id, so the list's click handler
        // must rely only on the position.
        list.performItemClick(null, position, position);
    }

    @Test
    public void touchPartAxesAndPathologyGiveTheDescription() {
        PatientActivity patient = Robolectric.buildActivity(PatientActivity.class).setup().get();
        ((EditText) patient.findViewById(R.id.patient_id)).setText("P1");
        patient.findViewById(R.id.confirm_btn).performClick();
        // In the default wizard mode, confirm starts the categories for a result rather than
        // opening imaging directly. The request is kept because receiveResult below must be given
        // the same intent.
        Intent request = shadowOf(patient).getNextStartedActivityForResult().intent;
        assertEquals(CategActivity.class.getName(), request.getComponent().getClassName());

        // Building CategActivity from the captured request passes the patient screen's extras to
        // it, as a real start would.
        CategActivity categ = Robolectric.buildActivity(CategActivity.class, request).setup().get();
        // The middle of the figure is the pelvis (image point 250,650 of the default profile).
        View figure = categ.findViewById(R.id.body_figure);
        // Robolectric has laid out the views during setup(), so the width and height are non-zero
        // here.
        figure.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                figure.getWidth() / 2f, figure.getHeight() / 2f, 0));
        pick(categ, R.id.localization_container, 0); // Pelvis
        pick(categ, R.id.localization_container, 1); // side: Left
        pick(categ, R.id.localization_container, 2); // aspect: Posterior
        pick(categ, R.id.localization_container, 2); // pathology: Mole
        // A result is set as soon as the pathology is picked, with no separate confirm step.
        assertEquals(Activity.RESULT_OK, shadowOf(categ).getResultCode());

        // Returning CategActivity's result to the patient screen makes that screen start imaging.
        // The description joins the part name, the side and aspect abbreviations, and the
        // pathology with single spaces.
        shadowOf(patient).receiveResult(request, Activity.RESULT_OK, shadowOf(categ).getResultIntent());
        Intent imaging = shadowOf(patient).getNextStartedActivity();
        assertEquals("Pelvis L post Mole", imaging.getStringExtra("description"));
        // The body part code is sent separately from the readable description, in upper case.
        assertEquals("PELVIS", imaging.getStringExtra("body-part"));
    }

    private static CategActivity openCateg() {
        // The only extra is sex "M", so the male rectangles of each part are the ones used. That
        // is why the landscape test edits getMale().
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategActivity.class).putExtra("sex", "M");
        return Robolectric.buildActivity(CategActivity.class, intent).setup().get();
    }

    /**
     * A single ACTION_DOWN is enough to select a part; no UP or MOVE events are sent.
     */
    private static void touch(View figure, float x, float y) {
        figure.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeTouchPicksThePartUnderTheFinger() throws Exception {
        // A profile whose hand lies only on the figure's left side (image x 10-110).
        BodyParts parts = ((DicompassCamera) RuntimeEnvironment.getApplication()).getConfig().get(BodyParts.class);
        // The parts are loaded into the application's own config object before the edit, so
        // CategActivity opened below sees the shortened Hand.
        parts.load();
        for (BodyPart part : parts.getParts()) {
            if ("Hand".equals(part.getName())) {
                // The second male Hand rectangle is removed, so a touch can only match the
                // remaining one.
                part.getMale().getRects().remove(1);
            }
        }
        CategActivity categ = openCateg();
        View figure = categ.findViewById(R.id.body_figure);
        // The figure is turned by 270 degrees: image y runs left to right, image x bottom to top.
        float scale = figure.getWidth() / 1300f;
        // The 500-unit image width, once scaled, is centred in the view height, and yInset is the
        // empty band above it. For a 1300x700 view, scale = 1 and yInset = (700 - 500) / 2 = 100.
        float yInset = (figure.getHeight() - 500 * scale) / 2;
        // Image x runs from bottom to top, so it is mirrored as 500 - 60. With the 1300x700
        // example the touch lands at screen (790, 540).
        touch(figure, 790 * scale, (500 - 60) * scale + yInset); // image point 60,790: left hand
        pick(categ, R.id.localization_container, 0);
        // Choosing a part adds ": " and the part name to the activity title.
        assertEquals(categ.getString(R.string.title_activity_categ) + ": Hand", categ.getTitle().toString());
    }

    @Test
    public void wholeBodyDropsTheLocalizationsOfTheEarlierPart() {
        CategActivity categ = openCateg();
        View figure = categ.findViewById(R.id.body_figure);
        touch(figure, figure.getWidth() / 2f, figure.getHeight() / 2f);
        pick(categ, R.id.localization_container, 0); // Pelvis
        pick(categ, R.id.localization_container, 1); // side: Left
        // Whole body throws away the part and side already chosen and goes straight to the
        // pathology list.
        shadowOf(categ).clickMenuItem(R.id.action_whole_body);
        pick(categ, R.id.localization_container, 2); // pathology: Mole
        // The leading space shows that the part and side portions of the description are empty
        // once whole body is chosen.
        assertEquals(" Mole", shadowOf(categ).getResultIntent().getStringExtra("description"));
    }

    @Test
    public void backFromWholeBodyReturnsToTheFigureAndThenLeaves() {
        CategActivity categ = openCateg();
        shadowOf(categ).clickMenuItem(R.id.action_whole_body);
        // The second back press leaves from the figure, which is the first step.
        categ.onBackPressed(); // pathologies back to the figure
        categ.onBackPressed();
        assertTrue(categ.isFinishing());
    }
}
