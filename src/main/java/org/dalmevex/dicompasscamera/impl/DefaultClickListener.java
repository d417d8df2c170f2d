/*
 * Abstract click listener whose onClick plays the click animation resource on the view that was
 * tapped.
 */
package org.dalmevex.dicompasscamera.impl;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import org.dalmevex.dicompasscamera.R;

public abstract class DefaultClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // A new Animation is loaded from resources on every click.
        Animation animation = AnimationUtils.loadAnimation(v.getContext().getApplicationContext(), R.anim.click);
        v.startAnimation(animation);
    }
}
