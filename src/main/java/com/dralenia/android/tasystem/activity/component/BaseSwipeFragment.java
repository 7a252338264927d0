package com.dralenia.android.tasystem.activity.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * BaseSwipeFragment is a super class of swiping fragments if needed.
 * It adds a swipe refresh layout into the base relative layout and is a refreshable class.
 */
public abstract class BaseSwipeFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    protected SwipeRefreshLayout baseSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because it creates baseRelativeLayout, which the swipe layout is added
        // to below.
        super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity activity = getActivity();
        baseSwipeRefreshLayout = new SwipeRefreshLayout(activity);
        baseSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Pull-to-refresh and the first automatic load both go through onRefresh.
        baseSwipeRefreshLayout.setOnRefreshListener(this);

        // Start the first refresh once the layout has been posted to the UI thread
        baseSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Skips the first load if a refresh was already started before this posted
                // runnable ran.
                if (!baseSwipeRefreshLayout.isRefreshing()) {
                    baseSwipeRefreshLayout.setRefreshing(true);
                    onRefresh();
                }
            }
        });

        // Add the view at the bottom of the base relative layout, beneath the progress bar and text
        baseRelativeLayout.addView(baseSwipeRefreshLayout, 0);

        // Return the same base view
        return baseRelativeLayout;
    }

    /**
     * Does nothing by default. Subclasses load data here and must call setRefreshing(false) on
     * baseSwipeRefreshLayout when done, or the refresh indicator stays shown.
     */
    @Override
    public void onRefresh() {

    }
}
