/*
 * Draws a single FontAwesome glyph with one Paint, which the constructor sets up and the setters
 * change. The intrinsic size comes from that Paint and the current text, so changing the text or
 * size changes what getIntrinsicWidth and getIntrinsicHeight report.
 */
package org.dalmevex.dicompasscamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.dalmevex.dicompasscamera.R;

/**
 * One FontAwesome 4 glyph as a drawable (menu and button icons), centred in its bounds. The size
 * defaults to R.dimen.icon and the colour to the action bar's foreground.
 */
public class DrawableAwesome extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * With the empty default, nothing is drawn and the intrinsic width is 0.
     */
    private String text = "";

    public DrawableAwesome(Context context) {
        paint.setTypeface(TextAwesome.getTypeface(context));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(context.getResources().getDimension(R.dimen.icon));
        paint.setColor(context.getResources().getColor(R.color.actionbar_fg));
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Ascent is negative and descent positive, so subtracting half their sum lowers the
        // baseline until the glyph's middle sits on the centre; ascent -30 and descent 8 give a
        // baseline 11 px below centreY.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(paint.measureText(text));
    }

    @Override
    public int getIntrinsicHeight() {
        // Height is the text size itself, not ascent plus descent.
        return (int) Math.ceil(paint.getTextSize());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The glyph is anti-aliased over an empty background, so some pixels are partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
