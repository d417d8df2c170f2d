/*
 * A draggable crop guide drawn over an image in an ImageView. Its position is stored as a fraction
 * from 0 to 1 of the displayed image's height (X) or width (Y). That fraction is turned into a
 * screen coordinate and a Path spanning the whole view. Sizes are recomputed from the view and
 * drawable on every move or update, so the fraction stays valid after the view is resized.
 */
package org.dalmevex.dicompasscamera.impl;

import android.graphics.Path;
import android.widget.ImageView;

public class CropLine {

    /**
     * Scratch values set by updateSizes on each call; they hold nothing meaningful before the
     * first move or update.
     */
    float viewHeight, viewWidth;
    float origImgHeight, origImgWidth;
    float imgHeight, imgWidth;
    float xOff, yOff;

    public enum Orientation {
        X, Y
    }

    private float pos;
    private float screenPos;
    private Orientation orientation;
    private Path line;

    public CropLine(float pos, Orientation orientation) {
        this.pos = pos;
        this.orientation = orientation;
    }

    public float getPos() {
        return pos;
    }

    public float getScreenPos() {
        return screenPos;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public Path getLine() {
        return line;
    }

    private void updateSizes(ImageView imgView) {
        viewHeight = imgView.getHeight();
        viewWidth = imgView.getWidth();
        origImgHeight = imgView.getDrawable().getIntrinsicHeight();
        origImgWidth = imgView.getDrawable().getIntrinsicWidth();
        // Fits the image inside the view, keeping its aspect ratio, and centers it. For a 1000x500
        // view and a 400x400 image, 1.25 <= 2.5, so the image is 500x500 with xOff 250 and yOff 0.
        // The view must have a drawable.
        if (viewHeight / origImgHeight <= viewWidth / origImgWidth) {
            imgWidth = viewHeight * origImgWidth / origImgHeight;
            imgHeight = viewHeight;
        } else {
            imgWidth = viewWidth;
            imgHeight = viewWidth * origImgHeight / origImgWidth;
        }
        xOff = (viewWidth - imgWidth) / 2;
        yOff = (viewHeight - imgHeight) / 2;
    }

    public void move(ImageView imgView, float x, float y) {
        updateSizes(imgView);
        switch (orientation) {
            case X:
                // X lines are horizontal, so the touch's y sets the fraction; touches beyond the
                // image clamp to 0 or 1.
                pos = Math.max(0, Math.min(1f, (y - yOff) / imgHeight));
                break;
            case Y:
                // With the sizes above, a touch at x=500 gives (500-250)/500 = 0.5.
                pos = Math.max(0, Math.min(1f, (x - xOff) / imgWidth));
                break;
        }
        update(imgView);
    }

    public void update(ImageView imgView) {
        updateSizes(imgView);

        // Each update builds a new Path, so a caller still holding an earlier getLine result keeps
        // the old shape.
        Path line = new Path();
        switch (orientation) {
            case X:
                screenPos = imgHeight * pos + yOff;
                line.moveTo(0, screenPos);
                line.lineTo(viewWidth, screenPos);
                break;
            case Y:
                screenPos = imgWidth * pos + xOff;
                line.moveTo(screenPos, 0);
                line.lineTo(screenPos, viewHeight);
                break;
        }
        this.line = line;
    }
}
