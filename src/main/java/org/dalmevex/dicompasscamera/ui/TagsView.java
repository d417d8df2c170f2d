/*
 * Keeps the tag strings and the chip views in step, so tag i is shown by child i. addTags appends
 * to both, and a chip tap removes from both at the same index before telling the listener.
 * onMeasure and onLayout use the same flow rule: chips go left to right with a gap between them,
 * and a chip starts a new row when it would pass the usable width, unless it is already first in
 * its row.
 */
package org.dalmevex.dicompasscamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalmevex.lib.utils.CollectionUtils;

/**
 * Shows tags as chips that flow into rows. Tapping a chip removes the tag and tells the
 * OnTagDeleteListener.
 */
public class TagsView extends ViewGroup {

    public interface OnTagDeleteListener {
        void onTagDeleted(TagsView view, String tag, int position);
    }

    private final List<String> tags = new ArrayList<>();
    private OnTagDeleteListener onTagDeleteListener;
    private int gap;

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 6 dp in pixels, for example 12 px at density 2; it is the gap between chips and rows and
        // sets the chip padding (12 px left and right, 6 px top and bottom).
        gap = (int) (6 * getResources().getDisplayMetrics().density);
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        onTagDeleteListener = listener;
    }

    public List<String> getTags() {
        // Read-only, so changes only go through addTags and chip taps, which keep the list and the
        // children aligned.
        return Collections.unmodifiableList(tags);
    }

    public void addTags(String... newTags) {
        for (final String tag : newTags) {
            tags.add(tag);
            TextView chip = new TextView(getContext());
            chip.setText(tag + "  \u00D7");
            chip.setTextColor(0xFF000000);
            chip.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
            chip.setPadding(gap, gap / 2, gap, gap / 2);
            chip.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // The position is looked up at tap time, because earlier removals shift the
                    // indices.
                    int position = tags.indexOf(tag);
                    tags.remove(position);
                    removeViewAt(position);
                    if (onTagDeleteListener != null) onTagDeleteListener.onTagDeleted(TagsView.this, tag, position);
                }
            });
            addView(chip);
        }
    }

    /**
     * The tags joined with ", ", as used for the series description.
     */
    public String getTagsAsString() {
        return CollectionUtils.concat(tags, ", ");
    }

    public int getTagsAsStringLength() {
        return getTagsAsString().length();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width the limit is never reached, so every chip stays on one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x > 0 test lets a chip wider than maxWidth sit alone on a row instead of leaving
            // an empty row before it.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // x - gap leaves out the gap after the row's last chip. With chips 50 and 40 wide, gap
            // 12 and maxWidth 100, the second chip gives 62+40=102 > 100, so it wraps and width
            // stays 50.
            width = Math.max(width, x - gap);
        }
        // resolveSize clamps the wanted size to an EXACTLY or AT_MOST spec.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // This is onMeasure's wrap test shifted by the left padding, so the rows match what
            // was measured.
            if (x > getPaddingLeft() && x + w > maxX) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
