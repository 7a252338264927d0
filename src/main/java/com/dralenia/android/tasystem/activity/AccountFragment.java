/*
 * Hosts the account pages as tabs through BasePagerFragment: index 0 is the customer info page and
 * index 1 the cards page. The fragment acts as its own PagerListener, answering the tab layout id,
 * page count, page fragments, titles and starting page. The starting page comes from the arguments
 * set in newInstance.
 */
package com.dralenia.android.tasystem.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.BasePagerFragment;

/**
 * This is the container for all account preference fragment
 */
public class AccountFragment extends BasePagerFragment implements BasePagerFragment.PagerListener {
    /**
     * Argument key for the starting tab index.
     */
    private static final String ARG_TAB_ID = "tabId";

    public static final int POSITION_GENERAL = 0;
    public static final int POSITION_CARDS = 1;
    /**
     * POSITION_LAST is exclusive: it equals the page count, 2, so valid positions are 0 and 1.
     */
    public static final int POSITION_FIRST = 0;
    public static final int POSITION_LAST = 2;

    private TabLayout tabLayout;
    /**
     * Starts as the general tab and is replaced in onCreate only when arguments exist.
     */
    private int defaultTabId = POSITION_GENERAL;

    /**
     * Only a tabId from POSITION_FIRST to POSITION_LAST - 1 is stored; any other value leaves no
     * arguments, so the general tab opens.
     * The fragment acts as its own pager listener.
     */
    public static AccountFragment newInstance(int tabId) {
        AccountFragment fragment = new AccountFragment();
        if (tabId >= POSITION_FIRST && tabId < POSITION_LAST) {
            Bundle args = new Bundle();
            args.putInt(ARG_TAB_ID, tabId);
            fragment.setArguments(args);
        }
        fragment.setPagerListener(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing arguments or a missing key keep the general tab.
            defaultTabId = getArguments().getInt(ARG_TAB_ID, POSITION_GENERAL);
        }
    }

    @Override
    public int getTabLayoutResId() {
        return R.id.appBarAccountTabLayout;
    }

    @Override
    public int getFragmentsCount() {
        // Two pages, from POSITION_FIRST up to but not including POSITION_LAST.
        return POSITION_LAST;
    }

    @Override
    public Fragment getFragment(int position) {
        // Any position other than POSITION_CARDS, including out-of-range ones, gets the info page;
        // a new fragment is built on every call.
        switch (position) {
            case POSITION_CARDS:
                return new AccountCardsPreferenceFragment();
            case POSITION_GENERAL:
            default:
                return new AccountInfoPreferenceFragment();
        }
    }

    @Override
    public int getFragmentTitleResId(int position) {
        // Titles follow the same mapping as getFragment, so each tab's label matches its page.
        switch (position) {
            case POSITION_CARDS:
                return R.string.account_tab_cards;
            case POSITION_GENERAL:
            default:
                return R.string.account_tab_info;
        }
    }

    @Override
    public int getDefaultFragmentPosition() {
        return defaultTabId;
    }
}
