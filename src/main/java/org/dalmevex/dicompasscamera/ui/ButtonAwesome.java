package org.dalmevex.dicompasscamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button drawn in FontAwesome 4, so its text (one of the fa_* strings) shows as a glyph.
 */
public class ButtonAwesome extends Button {

    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor, so text from the XML attributes already shows as a glyph.
        setTypeface(TextAwesome.getTypeface(context));
    }
}
