package org.dalmevex.dicompasscamera.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in FontAwesome 4, so its text (one of the fa_* strings) shows as a glyph.
 */
public class TextAwesome extends TextView {

    /**
     * Static, so every view shares one typeface and the font asset is read only on the first call.
     */
    private static Typeface typeface;

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(context));
    }

    /**
     * The FontAwesome typeface, loaded from the assets once and shared by the *Awesome classes.
     */
    static synchronized Typeface getTypeface(Context context) {
        // Synchronized, so two views created at once cannot both load the font.
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        return typeface;
    }
}
