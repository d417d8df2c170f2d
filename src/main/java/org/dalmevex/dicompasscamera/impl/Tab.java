/*
 * Pairs a title string resource with a Fragment class, builds a new fragment from that class
 * through its no-argument constructor, and offers onTabCreation as an empty hook that subclasses
 * may override.
 */
package org.dalmevex.dicompasscamera.impl;

import android.app.Fragment;

public class Tab {
    private int titleRes;

    private Class<? extends Fragment> tabClass;

    public Tab(int titleRes, Class<? extends Fragment> tabClass) {
        this.titleRes = titleRes;
        this.tabClass = tabClass;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public Fragment create() throws Exception {
        return tabClass.newInstance();
    }

    public void onTabCreation(Fragment fragment) {

    }
}
