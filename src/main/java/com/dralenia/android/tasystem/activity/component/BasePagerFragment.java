package com.dralenia.android.tasystem.activity.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dralenia.android.tasystem.R;

/**
 * BasePagerFragment is the pager infrastructure fragment
 * which is implemented as fragment for the whole dashboard activity.
 * A pager fragment hosts a viewpager which contains the main switchable screens,
 * such as dashboard detail, attendance history, etc.
 */
public abstract class BasePagerFragment extends Fragment {

    /**
     * Must be set through setPagerListener before onCreateView runs, because onCreateView calls it
     * without a null check.
     */
    public interface PagerListener {
        /**
         * Returns pager fragment count.
         */
        int getFragmentsCount();

        /**
         * Returns pager fragment at given position.
         * @param position fragment position
         */
        Fragment getFragment(int position);

        /**
         * Returns pager fragment title at given position.
         * @param position fragment position
         */
        int getFragmentTitleResId(int position);

        /**
         * Returns the default fragment position to display.
         */
        int getDefaultFragmentPosition();

        /**
         * Returns viewpager tab layout resource id.
         */
        int getTabLayoutResId();
    }

    /**
     * Page i is whatever the listener returns for position i, and the page count comes from the
     * listener as well.
     */
    private class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private PagerListener pagerListener;

        public FragmentPagerAdapter(FragmentManager fm, PagerListener listener) {
            super(fm);
            pagerListener = listener;
        }

        @Override
        public Fragment getItem(int position) {
            // The adapter calls this only for positions whose fragment is not already held by the
            // child fragment manager.
            return pagerListener.getFragment(position);
        }

        @Override
        public int getCount() {
            return pagerListener.getFragmentsCount();
        }
    }

    protected PagerListener pagerListener = null;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        // Set up tab layout
        tabLayout = activity.findViewById(pagerListener.getTabLayoutResId());
        // The tab layout belongs to the activity, not this fragment. It is shown here and hidden
        // again in onDestroyView.
        tabLayout.setVisibility(View.VISIBLE);
        // Clears tabs left by an earlier creation of this view so they are not duplicated.
        tabLayout.removeAllTabs();
        for (int i = 0; i < pagerListener.getFragmentsCount(); i++) {
            // Tab i maps to page i, so the tab count and the page count both come from
            // getFragmentsCount.
            tabLayout.addTab(tabLayout.newTab().setText(pagerListener.getFragmentTitleResId(i)));
        }
        // This only moves the indicator. The pager is moved to the same position below.
        tabLayout.setScrollPosition(pagerListener.getDefaultFragmentPosition(), 0, true);
        // viewPager is assigned later in this method, and the callbacks read it only when they
        // run.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }
        });

        // Set up view pager
        viewPager = new ViewPager(activity);
        // FragmentPagerAdapter names its child fragments using the container id, so a fixed id
        // lets pages be found again after recreation.
        viewPager.setId(R.id.dashboard_viewpager);
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), pagerListener));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                // setScrollPosition does not fire onTabSelected, so the tab and page listeners do
                // not call each other in a loop.
                tabLayout.setScrollPosition(position, 0, true);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // Jumps to the default page without animation.
        viewPager.setCurrentItem(pagerListener.getDefaultFragmentPosition(), false);

        return viewPager;
    }

    @Override
    public void onDestroyView() {
        // Hidden here because the activity keeps the tab layout while other fragments replace this
        // one.
        tabLayout.setVisibility(View.GONE);
        super.onDestroyView();
    }

    public void setPagerListener(PagerListener listener) {
        pagerListener = listener;
    }
}
