/*
 * Swaps a menu item's icon for an endlessly rotating copy while work runs, then puts the normal
 * icon back. start must come before stop, because stop does nothing until start has inflated the
 * icon. A null menu item makes both calls do nothing.
 */
package org.dalmevex.dicompasscamera.impl;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import org.dalmevex.dicompasscamera.R;

/**
 * Provides an option to show, that the application is doing something
 */
public class RefreshAnimation {
    private Activity activity;
    /**
     * Set only by start; stop checks it, so calling stop without a prior start does nothing.
     */
    private ImageView icon;
    private MenuItem btn;

    public RefreshAnimation(Activity activity, MenuItem btn) {
        this.activity = activity;
        this.btn = btn;
    }

    /**
     * Starts the refresh icon rotating
     */
    public void start() {
        if (btn != null) {
            Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotation);
            // INFINITE keeps the rotation going until stop clears it.
            rotation.setRepeatCount(Animation.INFINITE);

            icon = (ImageView) ((LayoutInflater) activity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.action_button, null);

            // Copies the menu item's own drawable, so the spinning view looks like the normal
            // icon.
            icon.setImageDrawable(btn.getIcon());

            btn.setActionView(icon);
            icon.startAnimation(rotation);
        }
    }

    /**
     * Stops the refresh icon rotating
     */
    public void stop() {
        if (btn != null && icon != null) {
            icon.clearAnimation();
            // Removing the action view makes the menu item show its plain icon again.
            btn.setActionView(null);
        }
    }
}
