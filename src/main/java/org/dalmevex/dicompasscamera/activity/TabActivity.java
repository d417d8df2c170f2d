package org.dalmevex.dicompasscamera.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.impl.Tab;

/**
 * A screen of action-bar tabs over swipeable pages (the ViewPager R.id.pager of its layout), one
 * page fragment per Tab of listTabs(). Pages are created when first shown.
 */
public abstract class TabActivity extends BaseActivity implements ActionBar.TabListener {

    protected SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    protected abstract Tab[] listTabs();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        Tab[] tabs = listTabs();
        mSectionsPagerAdapter = new SectionsPagerAdapter(tabs);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A swipe selects the matching tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        for (Tab tab : tabs)
            actionBar.addTab(actionBar.newTab().setText(tab.getTitleRes()).setTabListener(this));
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Pages of native fragments. A page's fragment is created (or found again after a restart)
     * when the pager first needs it, and then handed to Tab.onTabCreation; pages that leave the
     * pager's range are detached, keeping their state.
     */
    protected class SectionsPagerAdapter extends PagerAdapter {
        private final Tab[] tabs;
        private final Fragment[] fragments;

        SectionsPagerAdapter(Tab[] tabs) {
            this.tabs = tabs;
            this.fragments = new Fragment[tabs.length];
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        /**
         * The page's fragment, or null when the page has not been created yet.
         */
        public Fragment getFragment(int position) {
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FragmentManager fm = getFragmentManager();
            String tag = "tab:" + position;
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment == null) {
                try {
                    fragment = tabs[position].create();
                } catch (Exception e) {
                    throw new IllegalStateException("Unable to create tab " + position, e);
                }
                fm.beginTransaction().add(container.getId(), fragment, tag).commitAllowingStateLoss();
            } else {
                fm.beginTransaction().attach(fragment).commitAllowingStateLoss();
            }
            fm.executePendingTransactions();

            if (fragments[position] == null) {
                fragments[position] = fragment;
                tabs[position].onTabCreation(fragment);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            getFragmentManager().beginTransaction().detach((Fragment) object).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }
    }
}
