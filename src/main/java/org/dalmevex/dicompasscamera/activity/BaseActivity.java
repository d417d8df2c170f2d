package org.dalmevex.dicompasscamera.activity;

import android.view.Menu;
import android.view.MenuItem;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.ui.DrawableAwesome;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the app's screens: RoboGuice injection, support fragments and FontAwesome menu icons.
 */
public class BaseActivity extends RoboFragmentActivity {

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
