/*
 * Lets the user build a space-separated description out of tags picked from a tag tree, and hands
 * it back to the calling activity. The tree is read from an XML file on external storage, or from
 * a bundled default, and feeds an autocomplete field. Picking a top-level entry with several
 * sub-tags opens a stack of list fragments for drilling down, and currentTag holds the path chosen
 * so far. Every chosen path goes through addTag, which also records paths not found in the tree.
 * On confirm, those new paths, and any defaults that were loaded, are written back to the file,
 * and the joined tags are returned as the "description" extra.
 */
package org.dalmevex.dicompasscamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.jdom2.Element;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.Tags;
import org.dalmevex.dicompasscamera.ui.ButtonAwesome;
import org.dalmevex.dicompasscamera.ui.DrawableAwesome;
import org.dalmevex.dicompasscamera.ui.TagsView;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.dalmevex.lib.Res;
import org.dalmevex.lib.persistence.xml.XMLManager;
import org.dalmevex.lib.utils.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_tags)
public class TagsActivity extends RoboFragmentActivity implements ParcelableListFragment.OnParcelableSelectedListener {

    private static final Logger log = LoggerFactory.getLogger(TagsActivity.class);

    /**
     * Upper bound on the length of the joined tag string. The counter shows it and confirm is
     * refused above it, but adding tags past it is still allowed.
     */
    private static final int MAX_TAGS_LENGTH = 64;

    /**
     * Child lists opened for drilling down, with the visible one on top. It is emptied whenever a
     * new top-level entry with several sub-tags is picked from the autocomplete.
     */
    private Stack<ListSelectionFragment<?>> fragments = new Stack<>();
    private File tagsFile;
    private Tags tagsList;
    /**
     * Path of the current drill-down, with one entry per list in fragments between calls. An entry
     * can hold several ids joined by spaces when it stands for a chain of single sub-tags.
     */
    private List<String> currentTag = new ArrayList<>();
    /**
     * Set when the defaults had to be loaded, so they are written to the tags file on confirm even
     * if no tag is new.
     */
    private boolean tagsListChanged = false;
    /**
     * Chosen paths that tagExists did not find in the tree. It is created in loadTagFile, so that
     * method must run before any listener uses it.
     */
    private Set<String> newTags;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateUIAfterTagManipulation checks
     * it.
     */
    private MenuItem confirmBtn;

    @InjectView(R.id.add_tag_button)
    private ButtonAwesome addTagButton;

    @InjectView(R.id.tag_autocomplete)
    private AutoCompleteTextView autoCompleteTextView;

    @InjectView(R.id.tags_view)
    private TagsView tagsView;

    @InjectView(R.id.number_of_chars)
    private TextView numberOfCharsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Strips every non-letter from the title, so the file name carries no spaces.
        String tagsFileName = "Dicompass Camera".replaceAll("[^A-Za-z]", "") + "-tags.xml";
        tagsFile = new File(Environment.getExternalStorageDirectory(), tagsFileName);

        // Must come before the adapter below, which takes its items from tagsList, and before the
        // listeners, which use newTags.
        loadTagFile();

        tagsView.setOnTagDeleteListener(new TagsView.OnTagDeleteListener() {
            @Override public void onTagDeleted(TagsView view, String tag, int position) {
                // A deleted tag is no longer saved as new. Removing a tag that was never in the
                // set changes nothing.
                newTags.remove(tag);
                updateUIAfterTagManipulation();
            }
        });

        addTagButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Typed text is trimmed, so blank input adds nothing and the field keeps its
                // content.
                String text = autoCompleteTextView.getText().toString().trim();

                if (!text.isEmpty()) {
                    addTag(text);
                    autoCompleteTextView.setText("");
                }
            }
        });

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> av, View v, int index, long arg) {
                // Adapter items are the top-level Tags of the tree.
                Tags tags = (Tags) av.getItemAtPosition(index);
                if (tags.getTags() == null || tags.getTags().isEmpty()) {
                    // Selected single tag entry in list, so just add it
                    addTag(tags.getId());
                } else {
                    // With several sub-tags, the path restarts at this entry and any earlier
                    // drill-down is dropped before the child list is shown.
                    if (tags.getTags().size() != 1) {
                        hideKeyboard();
                        currentTag.clear();
                        currentTag.add(tags.getId());
                        fragments.clear();
                        ListSelectionFragment<?> fragment = ParcelableListFragment.newInstance((ArrayList)tags.getTags());
                        fragments.push(fragment);
                        fragment.show(TagsActivity.this, R.id.tags_activity_container, false);
                    } else {
                        // Single subtag, so use parent and selected child
                        addTag(tags.getId() + " " + tags.getTags().get(0).getId());
                    }
                }
                // Runs for every branch, including the one that opens a child list.
                autoCompleteTextView.setText("");
            }
        });

        ArrayAdapter<Tags> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, tagsList.getTags());
        // Suggestions appear after one typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setAdapter(adapter);

        // Sets the character counter. The confirm button does not exist yet, so it is updated
        // again when the menu is created.
        updateUIAfterTagManipulation();
    }

    private void hideKeyboard() {
        // With no focused view there is no window token, so the keyboard is left alone.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void addTag(String tag) {
        // A path already shown is not added twice, but the counter is still refreshed.
        if (!tagsView.getTags().contains(tag)) {
            tagsView.addTags(tag);
            // Paths are compared in full, so "A B" counts as known only if B is a sub-tag of A.
            if (!tagExists(tag, "", tagsList.getTags())) {
                newTags.add(tag);
            }
        }
        updateUIAfterTagManipulation();
    }

    /**
     * Depth-first search that compares tag with each node's id, prefixed by its ancestors' ids and
     * a space. Example: with A holding B, which holds C, "A B C" matches at the third level, while
     * "B" alone matches nothing and gives false. An empty list gives false.
     */
    private boolean tagExists(String tag, String parent, List<Tags> list) {
        for (Tags t : list) {
            String tagPlusParent = parent.isEmpty() ? t.getId() : (parent + " " + t.getId());
            if (tag.equals(tagPlusParent)) return true;
            if (t.getTags() != null && !t.getTags().isEmpty()) {
                if (tagExists(tag, tagPlusParent, t.getTags())) return true;
            }
        }
        return false;
    }

    private void updateUIAfterTagManipulation() {
        // Confirm is enabled only while at least one tag is shown.
        if (confirmBtn != null) confirmBtn.setEnabled(tagsView.getTags().size() != 0);

        if (numberOfCharsView != null) {
            // Shows, for example, "label: 70/64". Going over the limit is only reported here; it
            // is blocked on confirm.
            numberOfCharsView.setText(
              String.format("%s: %d/%d", getString(R.string.number_of_chars), tagsView.getTagsAsStringLength(), MAX_TAGS_LENGTH)
            );
        }
    }

    private void loadTagFile() {
        newTags = new HashSet<>();
        tagsList = new Tags();
        try {
            // A missing file is raised as an exception so that it takes the same fallback path as
            // a failed parse.
            if (!tagsFile.exists()) throw new IOException("File does not exists");
            InputStream is = new FileInputStream(tagsFile);
            try {
                XMLManager.load(tagsList, XMLManager.loadRootElement(is, "^tags$"));
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // Only an existing file that could not be read is logged. A first run with no file
            // falls back quietly.
            if (tagsFile.exists()) {
                log.info("Unable ot load tag file [" + tagsFile.getAbsolutePath() + "] on first try, trying to load default values", e);
            }
            try {
                InputStream dis = Res.getResInputStream("tags/default.xml");
                try {
                    XMLManager.load(tagsList, XMLManager.loadRootElement(dis, "^tags$"));
                } finally {
                    dis.close();
                }
                // Marks the defaults for saving, so the file exists on the next start.
                tagsListChanged = true;
            } catch (Exception e1) {
                // If the default resource also fails, the activity goes on with whatever tagsList
                // holds.
                log.error("Unable to load default tag file from resources", e1);
            }
        }
    }

    private void saveTagFile() {
        // Each new tag is stamped with today's date as yyyy-MM-dd.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        // New tags are appended as top-level entries, in the set's iteration order.
        for (String tagId : newTags) {
            Tags tag = new Tags();
            tag.setId(tagId);
            tag.setAdded(df.format(now));
            tagsList.getTags().add(tag);
        }
        try {
            // Writes the whole tree, including the appended tags, under a "tags" root. A failure
            // is only logged, and the result is still returned.
            XMLManager.saveRootElement(new FileOutputStream(tagsFile), XMLManager.save(tagsList, new Element("tags")));
        } catch (Exception e) {
            log.error("Unable to save tag file to [" + tagsFile.getAbsolutePath() + "]", e);
        }
    }

    private void returnResults() {
        // The file is rewritten only when defaults were loaded or tags were added.
        if (tagsListChanged || !newTags.isEmpty()) saveTagFile();

        Intent intent = new Intent();
        // The caller receives the shown tags joined into one string.
        intent.putExtra("description", getDescription());

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    private String getDescription() {
        return tagsView.getTagsAsString();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tags, menu);

        confirmBtn = menu.findItem(R.id.action_confirm_tags);

        if (confirmBtn != null) {
            DrawableAwesome iconDrawable = new DrawableAwesome(this);
            // The icon is drawn from a text glyph string resource.
            iconDrawable.setText(getString(R.string.fa_check));
            iconDrawable.setTextSize(getResources().getDimension(R.dimen.icon));
            confirmBtn.setIcon(iconDrawable);

            // Now that the button exists, its enabled state is set from the tags already shown.
            updateUIAfterTagManipulation();
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        if (item.getItemId() == R.id.action_confirm_tags) {
            // An over-long description is refused with a toast, and the activity stays open.
            if (tagsView.getTagsAsStringLength() > MAX_TAGS_LENGTH) {
                UIUtils.toast(this, R.string.too_many_chars);
            } else {
                returnResults();
            }
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override public void onListFragmentDismiss(ListSelectionFragment<?> fragment) {
        // Ignore for now
    }

    @Override public void onBackPressed() {
        if (!fragments.isEmpty()) {
            // Closing a list also drops its path entry, which keeps currentTag at one entry per
            // open list. The list below, if any, is shown again.
            fragments.pop().hide(true);
            currentTag.remove(currentTag.size() - 1);
            if (!fragments.isEmpty()) {
                fragments.peek().show(this, R.id.tags_activity_container, true);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Recurses through single-child nodes, so a chain of only-children adds one path entry per
     * level before reaching a leaf; before a real choice the chain is joined into one entry.
     */
    private void childTagSelected(Tags tags) {
        // Example: the path is ["A"] with one list open. Picking B, whose only child is the leaf
        // C, grows the path to ["A", "B", "C"], adds "A B C", then cuts the path back to ["A"].
        currentTag.add(tags.getId());

        if (tags.getTags() == null || tags.getTags().isEmpty()) {
            // Selected single tag entry in list, so just add it
            addTag(CollectionUtils.concat(currentTag, " "));
            // The list stays shown for further picks, so the path goes back to its level.
            currentTag.subList(fragments.size(), currentTag.size()).clear();
        } else {
            if (tags.getTags().size() != 1) {
                // A chain of single sub-tags leading here becomes one path entry, so the path keeps
                // one entry per list.
                String chain = CollectionUtils.concat(currentTag.subList(fragments.size(), currentTag.size()), " ");
                currentTag.subList(fragments.size(), currentTag.size()).clear();
                currentTag.add(chain);
                // The new list's entry is already on the path, so after the push both stacks have
                // the same size again.
                ListSelectionFragment<?> fragment = ParcelableListFragment.newInstance((ArrayList)tags.getTags());
                fragments.push(fragment);
                fragment.show(TagsActivity.this, R.id.tags_activity_container, false);
            } else {
                // Single subtag, so just use it
                childTagSelected(tags.getTags().get(0));
            }
        }
    }

    @Override public void onParcelableSelected(Parcelable value) {
        // Selections of any other type are ignored.
        if (value instanceof Tags) {
            childTagSelected((Tags) value);
        }
    }
}
