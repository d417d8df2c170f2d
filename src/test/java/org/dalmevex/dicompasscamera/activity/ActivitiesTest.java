/*
 * Runs once for each row of screens, and each row names an activity, a view id its layout must
 * contain and a menu item id its options menu must contain; 0 skips either check. Every screen
 * gets the same intent carrying a patient, a study, a sex and an image file, so no row needs
 * extras of its own. The test builds and resumes the activity, idles the main looper, then looks
 * up the views and fills a menu.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Every screen opens with its layout and, where it has one, its menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivitiesTest {

    /**
     * The name pattern labels each run with the activity class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {HomeActivity.class, R.id.start_btn, R.id.action_settings},
                {PatientActivity.class, R.id.pager, R.id.action_refresh},
                {StudySelectActivity.class, 0, 0},
                {CategActivity.class, R.id.body_figure, R.id.action_whole_body},
                {TagsActivity.class, R.id.tags_view, R.id.action_confirm_tags},
                {PatientImagesActivity.class, R.id.gallery, R.id.save_images_btn},
                {ImageCropActivity.class, R.id.crop_view, R.id.action_crop},
                {QueueActivity.class, 0, 0},
                {SettingActivity.class, R.id.pager, R.id.save_btn},
                {ConsoleActivity.class, R.id.exec_btn, 0},
                {AboutActivity.class, 0, 0},
                {BuyActivity.class, 0, 0},
        });
    }

    private final Class<? extends Activity> screen;
    private final int view;
    private final int menuItem;

    public ActivitiesTest(Class<? extends Activity> screen, int view, int menuItem) {
        this.screen = screen;
        this.view = view;
        this.menuItem = menuItem;
    }

    @Test
    public void opens() throws Exception {
        Patient patient = new Patient();
        patient.setId("P1");
        // Writes a 40×30 JPEG into the files directory so that a screen opened with the "file"
        // extra has a decodable image.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crop.jpg");
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(image));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("Patient", patient)
                .putExtra("Study", new Study())
                .putExtra("sex", "F")
                .putExtra("file", image);
        // setup takes the activity through create, start and resume. The idle then runs anything
        // posted to the main looper before the checks.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The content frame shows that the window was built.
        assertNotNull(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        if (view != 0) {
            assertNotNull(activity.findViewById(view));
        }
        if (menuItem != 0) {
            // RoboMenu collects the items without an action bar. Calling onCreateOptionsMenu
            // directly checks what the menu contains, not whether it is visible.
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            assertNotNull(menu.findItem(menuItem));
        }
    }
}
