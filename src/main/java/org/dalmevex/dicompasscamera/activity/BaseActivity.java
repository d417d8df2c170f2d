package org.dalmevex.dicompasscamera.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.ui.DrawableAwesome;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the app's screens: RoboGuice injection, support fragments and FontAwesome menu icons.
 */
public class BaseActivity extends RoboFragmentActivity {

    /**
     * support-v4 r7 drops an options menu whose items are all hidden when it is prepared, so that
     * items shown later never appear; the platform keeps it, as here.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean prepared = super.onPreparePanel(featureId, view, menu);
        return prepared || featureId == Window.FEATURE_OPTIONS_PANEL;
    }

    /**
     * Gives the menu item a FontAwesome glyph of the icon size in the given colour.
     */
    protected void setMenuIcon(Menu menu, int itemId, int faStringRes, int color) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            DrawableAwesome icon = new DrawableAwesome(this);
            icon.setText(getString(faStringRes));
            icon.setTextSize(getResources().getDimension(R.dimen.icon));
            icon.setTextColor(color);
            item.setIcon(icon);
        }
    }
}
