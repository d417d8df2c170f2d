package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.dalmevex.dicompasscamera.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Categorisation after a manual patient (mode wizard, the default): figure, part, axes, pathology.
 */
@RunWith(RobolectricTestRunner.class)
public class CategActivityTest {

    /** Picks a row of the list fragment the activity shows now. */
    static void pick(android.support.v4.app.FragmentActivity activity, int container, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(container)
                .getView().findViewById(R.id.list);
        list.performItemClick(null, position, position);
    }

    @Test
    public void touchPartAxesAndPathologyGiveTheDescription() {
        PatientActivity patient = Robolectric.buildActivity(PatientActivity.class).setup().get();
        ((EditText) patient.findViewById(R.id.patient_id)).setText("P1");
        patient.findViewById(R.id.confirm_btn).performClick();
        Intent request = shadowOf(patient).getNextStartedActivityForResult().intent;
        assertEquals(CategActivity.class.getName(), request.getComponent().getClassName());

        CategActivity categ = Robolectric.buildActivity(CategActivity.class, request).setup().get();
        // The middle of the figure is the pelvis (image point 250,650 of the default profile).
        View figure = categ.findViewById(R.id.body_figure);
        figure.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                figure.getWidth() / 2f, figure.getHeight() / 2f, 0));
        pick(categ, R.id.localization_container, 0); // Pelvis
        pick(categ, R.id.localization_container, 1); // side: Left
        pick(categ, R.id.localization_container, 2); // aspect: Posterior
        pick(categ, R.id.localization_container, 2); // pathology: Mole
        assertEquals(Activity.RESULT_OK, shadowOf(categ).getResultCode());

        shadowOf(patient).receiveResult(request, Activity.RESULT_OK, shadowOf(categ).getResultIntent());
        Intent imaging = shadowOf(patient).getNextStartedActivity();
        assertEquals("Pelvis L post Mole", imaging.getStringExtra("description"));
        assertEquals("PELVIS", imaging.getStringExtra("body-part"));
    }
}
