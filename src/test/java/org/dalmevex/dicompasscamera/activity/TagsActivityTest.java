/*
 * Checks the tags screen that builds a series description in tags mode. Before each test a patient
 * with ID P1 is confirmed on the patient screen, and TagsActivity is built from the request that
 * screen starts. Tags come from picking the Arm suggestion and then entries from the sub-tag list
 * it opens, or from typed free text. Confirming returns a description that goes back to the
 * patient activity. The tag tree file on external storage is read at start and gains new free-text
 * tags.
 */
package org.dalmevex.dicompasscamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.ui.TagsView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Series description from tags (mode tags) after a manual patient.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsActivityTest {

    /**
     * These fields link the flow: patient starts request, tags is built from it, and the tags
     * result is handed back to patient.
     */
    private PatientActivity patient;
    private Intent request;
    private TagsActivity tags;

    @Before
    public void openTags() {
        ((DicompassCamera) RuntimeEnvironment.getApplication()).getConfig().get(CategConfig.class).setMode(CategConfig.MODE_TAGS);
        // Tags mode is set before the patient screen exists, so confirming the patient leads to
        // TagsActivity.
        patient = Robolectric.buildActivity(PatientActivity.class).setup().get();
        ((EditText) patient.findViewById(R.id.patient_id)).setText("P1");
        patient.findViewById(R.id.confirm_btn).performClick();
        // Robolectric only records the started activity, so its intent is kept for building
        // TagsActivity and for returning the result.
        request = shadowOf(patient).getNextStartedActivityForResult().intent;
        tags = Robolectric.buildActivity(TagsActivity.class, request).setup().get();
    }

    /**
     * Types the text into the autocomplete and presses the add button, which adds it as one tag
     * exactly as typed.
     */
    private void addFreeText(String text) {
        ((EditText) tags.findViewById(R.id.tag_autocomplete)).setText(text);
        tags.findViewById(R.id.add_tag_button).performClick();
    }

    /** Types "Ar" and picks its only suggestion, "Arm". */
    private void pickArmSuggestion() throws InterruptedException {
        AutoCompleteTextView autocomplete = (AutoCompleteTextView) tags.findViewById(R.id.tag_autocomplete);
        // Focus lets the autocomplete filter and show its drop-down.
        autocomplete.requestFocus();
        autocomplete.setText("Ar");
        // Filtering runs off the main thread, so the loop waits up to 10 seconds, idling the
        // looper, until exactly one suggestion is left.
        long end = System.currentTimeMillis() + 10000;
        while (autocomplete.getAdapter().getCount() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        autocomplete.showDropDown();
        // The drop-down's content view is the suggestions ListView, and the click passes a view
        // from its adapter as a real tap would.
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0); // "Arm"
    }

    @Test
    public void treeAndFreeTextGiveTheDescriptionAndNewTagsAreSaved() throws Exception {
        pickArmSuggestion(); // opens its sub-tags
        CategActivityTest.pick(tags, R.id.tags_activity_container, 0); // Left
        CategActivityTest.pick(tags, R.id.tags_activity_container, 1); // Right, from the same list
        // Free text is added after the tree picks, and the description keeps that order.
        addFreeText("Healing");

        shadowOf(tags).clickMenuItem(R.id.action_confirm_tags);
        assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());
        shadowOf(patient).receiveResult(request, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        Intent imaging = shadowOf(patient).getNextStartedActivity();
        // Each tree pick becomes its path joined by spaces, and the tags are joined by a comma and
        // a space.
        assertEquals("Arm Left, Arm Right, Healing", imaging.getStringExtra("description"));

        // The saved tree must gain the new free-text tag but not the combined picks, which are
        // paths built from existing tags.
        String saved = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "DicompassCamera-tags.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("id=\"Healing\""));
        assertFalse(saved, saved.contains("id=\"Arm Left\""));
    }

    @Test
    public void leavesBehindASingleSubTagKeepTheirWholePath() throws Exception {
        // A custom tree replaces the stored one: Arm has Hand and Elbow, Hand's only child is
        // Finger, and Finger holds Thumb and Index.
        Files.write(new File(Environment.getExternalStorageDirectory(), "DicompassCamera-tags.xml").toPath(),
                ("<tags><tag id=\"Arm\"><tag id=\"Hand\"><tag id=\"Finger\"><tag id=\"Thumb\"/><tag id=\"Index\"/>"
                        + "</tag></tag><tag id=\"Elbow\"/></tag></tags>").getBytes(StandardCharsets.UTF_8));
        // The activity is rebuilt so it reads the file just written, since the one from the setup
        // had loaded the earlier tree.
        tags = Robolectric.buildActivity(TagsActivity.class, request).setup().get();
        pickArmSuggestion();
        CategActivityTest.pick(tags, R.id.tags_activity_container, 0); // Hand, whose only sub-tag Finger opens
        CategActivityTest.pick(tags, R.id.tags_activity_container, 0); // Thumb
        CategActivityTest.pick(tags, R.id.tags_activity_container, 1); // Index, from the same list
        // Finger is opened without being picked, yet it still appears in each description part.
        assertEquals("Arm Hand Finger Thumb, Arm Hand Finger Index", ((TagsView) tags.findViewById(R.id.tags_view)).getTagsAsString());
    }

    @Test
    public void tagsOverSixtyFourCharactersAreRefused() {
        // The two texts have 37 and 36 characters; joined with a comma and a space they come to
        // 75, above the 64 limit, though each fits alone.
        addFreeText("Before treatment of the chronic wound");
        addFreeText("After treatment of the chronic wound");
        shadowOf(tags).clickMenuItem(R.id.action_confirm_tags);
        assertEquals(tags.getString(R.string.too_many_chars), ShadowToast.getTextOfLatestToast());
        // The refusal keeps the screen open, so the tags can still be edited.
        assertFalse(tags.isFinishing());

        TagsView view = (TagsView) tags.findViewById(R.id.tags_view);
        // Clicking the view at index 1 removes the second tag, which leaves a 37-character
        // description that is accepted.
        view.getChildAt(1).performClick();
        assertEquals(1, view.getTags().size());
        shadowOf(tags).clickMenuItem(R.id.action_confirm_tags);
        assertEquals("Before treatment of the chronic wound", shadowOf(tags).getResultIntent().getStringExtra("description"));
    }
}
