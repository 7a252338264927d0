/*
 * Two-tab dashboard pager that gives BasePagerFragment its tab layout, page count, titles and page
 * fragments, acting as its own PagerListener. Home is both the default and the fallback: any
 * position other than the graph page maps to the home title and fragment.
 */
package com.dralenia.android.tasystem.activity;

import androidx.fragment.app.Fragment;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.BasePagerFragment;

public class DashboardFragment extends BasePagerFragment implements BasePagerFragment.PagerListener {
    public final int POSITION_HOME = 0;
    public final int POSITION_GRAPH = 1;
    public final int POSITION_LAST = 2;

    public DashboardFragment() {}

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        // The fragment registers itself as the pager listener here, not in its constructor.
        fragment.setPagerListener(fragment);
        return fragment;
    }

    @Override
    public int getDefaultFragmentPosition() {
        return POSITION_HOME;
    }

    @Override
    public int getTabLayoutResId() {
        return R.id.appBarDashboardTabLayout;
    }

    @Override
    public int getFragmentsCount() {
        // POSITION_LAST is one past the last index, so the count is 2: home and graph.
        return POSITION_LAST;
    }

    @Override
    public int getFragmentTitleResId(int position) {
        switch (position) {
            case POSITION_GRAPH:
                return R.string.dashboard_tab_graph;
            case POSITION_HOME:
            default:
                return R.string.dashboard_tab_dashboard;
        }
    }

    @Override
    public Fragment getFragment(int position) {
        switch (position) {
            case POSITION_GRAPH:
                return DashboardGraphFragment.newInstance();
            case POSITION_HOME:
            default:
                return DashboardHomeFragment.newInstance();
        }
    }
}
