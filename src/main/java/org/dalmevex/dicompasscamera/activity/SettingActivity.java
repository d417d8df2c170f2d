/*
 * A settings screen whose tabs, given by listTabs, each show a SettingFragment. The save menu item
 * asks each created tab to write its values into the shared application Config, persists that
 * Config and closes the screen. Leaving with Back closes the screen without saving and shows a
 * toast saying so.
 */
package org.dalmevex.dicompasscamera.activity;

import android.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.impl.Tab;
import org.dalmevex.dicompasscamera.util.UIUtils;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends TabActivity implements ActionBar.TabListener {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Sets the icon of the save item from an icon-font string, tinted with the action bar
        // foreground colour.
        setMenuIcon(menu, R.id.save_btn, R.string.fa_floppy_o, getResources().getColor(R.color.actionbar_fg));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        switch (item.getItemId()) {
            case R.id.save_btn:
                save();
                // Finishing right after save means the save button both stores and closes.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Pages the pager has not created yet return null and are skipped, so their section of the
     * Config keeps whatever it held. config.save() runs once, after every created page has written
     * its values.
     */
    private void save() {
        Config config = ((DicompassCamera) getApplication()).getConfig();
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            SettingFragment fragment = (SettingFragment) mSectionsPagerAdapter.getFragment(i);
            if (fragment != null) {
                fragment.save(config);
            }
        }
        config.save();
    }

    @Override
    protected Tab[] listTabs() {
        // The order here sets the tab order and the page indices that save() walks.
        return new Tab[]{new Tab(R.string.setting_connection, SettingConnectionFragment.class),
                new Tab(R.string.setting_image, SettingImageFragment.class),
                new Tab(R.string.setting_meta_data, SettingMetaDataFragment.class),
                new Tab(R.string.setting_description, SettingCategFragment.class),
                new Tab(R.string.settings_app, SettingAppFragment.class)};
    }

    @Override
    public void onBackPressed() {
        // Back skips save(), so edits made on any tab are dropped; the toast tells the user.
        super.onBackPressed();
        UIUtils.toast(this,R.string.config_not_saved);
    }
}
