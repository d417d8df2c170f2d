package org.dalmevex.dicompasscamera.impl;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its current height to a target; once the view has a size,
 * its width follows in proportion.
 */
public class ResizeAnimation extends Animation {
    private final View view;
    private final int startWidth;
    private final int startHeight;
    private final int targetHeight;

    public ResizeAnimation(View view, int targetHeight) {
        this.view = view;
        this.startWidth = view.getWidth();
        this.startHeight = view.getHeight();
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        if (startHeight > 0)
            params.width = startWidth * params.height / startHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
