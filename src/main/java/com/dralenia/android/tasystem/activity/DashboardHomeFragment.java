/*
 * Shows four dashboard cards (in-time today, cards held, annual leave left, lateness this month)
 * in a grid inside the swipe-refresh layout, with one column in portrait and two in landscape. The
 * adapter stores no card data. Each getView asks getItem to build an Item from the current Session
 * values for that position. A refresh calls startLoadDashboard, which writes the fetched values
 * into the Session and then notifies the adapter, so the grid rebuilds from them. Tapping a card
 * sends its interaction id to the inherited mListener; failures show a retry snackbar, and
 * destroying the view cancels the pending dashboard request.
 */
package com.dralenia.android.tasystem.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.BaseFragment;
import com.dralenia.android.tasystem.activity.component.BaseSwipeFragment;
import com.dralenia.android.tasystem.activity.component.DashboardCardView;
import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.Session;

import java.util.Date;

public class DashboardHomeFragment extends BaseSwipeFragment {

    /**
     * Grid position of each card. POSITION_LAST is not a card: it is the card count that getCount
     * returns once data exists.
     */
    public static final int POSITION_IN_TIME_TODAY      = 0;
    public static final int POSITION_CARDS_HOLDING      = 1;
    public static final int POSITION_ANNUAL_LEAVE       = 2;
    public static final int POSITION_LATE_RECORD        = 3;
    public static final int POSITION_LAST               = 4;

    private GridView gridView;
    private CardAdapter cardAdapter;
    private Session session;

    public static DashboardHomeFragment newInstance() {
        return new DashboardHomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity activity = getActivity();

        session = Session.getInstance();
        cardAdapter = new CardAdapter(activity);

        // The same dimension is used for the outer padding and for both spacings, so every gap
        // matches the border around the grid.
        final int padding = (int)getResources().getDimension(R.dimen.dashboard_card_spacing);

        gridView = new GridView(activity);
        gridView.setAdapter(cardAdapter);
        gridView.setPadding(padding, padding, padding, padding);
        // The column count comes from the current orientation here, and onConfigurationChanged
        // recomputes it on rotation.
        gridView.setNumColumns(getGridViewColumns(getResources().getConfiguration()));
        gridView.setColumnWidth(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setHorizontalSpacing(padding);
        gridView.setVerticalSpacing(padding);
        // With clipping off, cards draw into the padding area while scrolling instead of being cut
        // at the padded edge.
        gridView.setClipToPadding(false);
        baseSwipeRefreshLayout.addView(gridView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        Command.getInstance(getActivity()).cancelGetDashboard();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This uses gridView from onCreateView, so it only works while the view exists.
        gridView.setNumColumns(getGridViewColumns(newConfig));
    }

    @Override
    public void onRefresh() {
        startLoadDashboard();
    }

    private int getGridViewColumns(Configuration config) {
        // Landscape gives two columns; portrait and any other orientation value give one.
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }

    /**
     * Builds each card on demand from Session values, so any change in the Session shows up after
     * notifyDataSetChanged without copying data.
     */
    private class CardAdapter extends BaseAdapter {

        private Context context;

        /**
         * Display values for one card: up to two number/suffix pairs, a comment, an icon with
         * background color, an optional image and the interaction id reported on tap. imageResId
         * is -1 on every card that shows numbers; only the no-lateness card has an image and null
         * titles.
         */
        private class Item {
            public int iconResId;
            public int iconBackgroundColor;
            public int imageResId;
            public String title1;
            public String suffix1;
            public String title2;
            public String suffix2;
            public String comment;
            public int interactionId;

            public Item(int iconResId, int iconBackgroundColor, int imageResId,
                        String title1, String suffix1, String title2, String suffix2, String comment, int interactionId) {
                this.iconResId              = iconResId;
                this.iconBackgroundColor    = iconBackgroundColor;
                this.imageResId             = imageResId;
                this.title1                 = title1;
                this.suffix1                = suffix1;
                this.title2                 = title2;
                this.suffix2                = suffix2;
                this.comment                = comment;
                this.interactionId          = interactionId;
            }
        }

        public CardAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // No cards until the Session reports dashboard data; after that, exactly POSITION_LAST
            // (4).
            return session.hasDashBoard() ? DashboardHomeFragment.POSITION_LAST : 0;
        }

        @Override
        public Object getItem(int position) {
            switch (position) {
                case DashboardHomeFragment.POSITION_CARDS_HOLDING:
                    int numCardsHolding = session.getNumCardsHolding();
                    // Only exactly 1 takes the singular; 0 and anything above 1 show the plural.
                    int cardRes = numCardsHolding == 1 ? R.string.card : R.string.cards;
                    return new Item(R.drawable.ic_dashboard_tag_64dp,
                                    Color.rgb(76, 175, 80),
                                    -1,
                                    String.valueOf(numCardsHolding),
                                    " " + getString(cardRes),
                                    null, null,
                                    getString(R.string.dashboard_cards_holding),
                                    INTERACTION_GOTO_ACCOUNT_CARDS);

                case DashboardHomeFragment.POSITION_LATE_RECORD:
                    final int lateThisMonthInSec =  session.getLateThisMonthInSec();
                    final int iconResId = R.drawable.ic_dashboard_time_64dp;
                    final int iconBackgroundColor = Color.rgb(230, 81, 0);
                    // Zero or negative lateness shows the thumbs-up image with no numbers and the
                    // no-late comment.
                    if (lateThisMonthInSec <= 0) {
                        final int imageResId = R.drawable.ic_dashboard_thumbs_up_64dp;
                        return new Item(iconResId, iconBackgroundColor,
                                        imageResId,
                                        null, null, null, null,
                                        getString(R.string.dashboard_no_late_this_month), INTERACTION_GOTO_ATTENDANCE);
                    } else {
                        // Splits seconds into hours and minutes and drops leftover seconds. For
                        // example, 4500 s gives "1 hour 15 minutes", 3600 gives "1 hour 0
                        // minutes", and 59 gives no hours pair and "0 minutes".
                        final int hours = lateThisMonthInSec / 3600;
                        final int minutes = (lateThisMonthInSec % 3600) / 60;
                        final String hoursTitle = (hours > 0 ? String.valueOf(hours) : null);
                        // The trailing space separates the hours suffix from the minutes value
                        // that follows it on the card.
                        final String hoursSuffix = (hours > 0 ?
                                                    " " + context.getString(hours == 1 ? R.string.hour : R.string.hours) + " " : null);
                        final String minutesTitle = String.valueOf(minutes);
                        final String minutesSuffix = " " + context.getString(minutes == 1 ? R.string.minute : R.string.minutes);
                        final String comment = getString(R.string.dashboard_late_this_month);
                        final int imageResId = -1;
                        return new Item(iconResId, iconBackgroundColor,
                                        imageResId,
                                        hoursTitle, hoursSuffix,
                                        minutesTitle, minutesSuffix,
                                        comment, INTERACTION_GOTO_ATTENDANCE);
                    }

                case DashboardHomeFragment.POSITION_ANNUAL_LEAVE:
                    final double annualLeaveDays =  session.getAnnualLeaveDays();
                    // Both the value text and its suffix come from DateTimeUtil from the same
                    // double, so fractional days are formatted there.
                    final String title = DateTimeUtil.getDays(context, annualLeaveDays, false);
                    final String suffix = " " + DateTimeUtil.getDaysSuffix(context, annualLeaveDays);
                    return new Item(R.drawable.ic_dashboard_leaf_64dp,
                                    Color.rgb(255, 179, 0),
                                    -1,
                                    title, suffix, null, null,
                                    getString(R.string.dashboard_annual_leave), INTERACTION_GOTO_LEAVE_BALANCE);

                // default also catches any position not listed above, so every position yields an
                // Item.
                case DashboardHomeFragment.POSITION_IN_TIME_TODAY:
                default:
                    final Date todayInTime = session.getTodayInTime();

                    return new Item(R.drawable.ic_dashboard_login_64dp,
                                    Color.rgb(0, 188, 212),
                                    -1,
                                    DateTimeUtil.getTimeString(context, todayInTime), null, null, null,
                                    getString(R.string.dashboard_in_time_today), INTERACTION_GOTO_ACCESS_LOG);


            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new card view is built on every call and convertView is never reused, so each bind
            // reflects the Session at that moment.
            Item item = (Item) getItem(position);

            // Captured in a final local so the click handler reports this card's id, not the last
            // one bound.
            final int interactionId = item.interactionId;

            DashboardCardView dashboardCardView = new DashboardCardView(context,
                    item.iconResId, item.iconBackgroundColor, item.imageResId,
                    item.title1, item.suffix1, item.title2, item.suffix2,
                    item.comment);

            dashboardCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host behind the inherited mListener decides what each interaction id
                    // does.
                    mListener.onFragmentInteraction(interactionId);
                }
            });

            return dashboardCardView;
        }
    }

    // =============================================================================================
    // Rest API. Start Get Dashboard
    // =============================================================================================

    private void startLoadDashboard() {
        dismissSnackbar();

        final String customerId = session.getCustomerId();

        // Get dashboard
        Command.getInstance(getActivity()).getDashboard(customerId, new Command.DashboardListener() {
            @Override
            public void onSuccess(int numCardsHolding, double remainAnnualLeaveDays, int lateThisMonthInSec, Date todayInTime) {
                // The Session must be updated before notifyDataSetChanged, because getCount and
                // getItem read straight from it while the grid redraws.
                session.setDashboard(todayInTime, numCardsHolding, remainAnnualLeaveDays, lateThisMonthInSec);
                cardAdapter.notifyDataSetChanged();
                baseSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailed(int responseCode, String errStr) {
                // Same retry rule as the graph: reload only when no refresh is running, and set
                // the spinner first.
                showSnackbar(responseCode, new BaseFragment.OnSnackbarActionListener() {
                    @Override
                    public void onSnackbarActionClicked() {
                        if (!baseSwipeRefreshLayout.isRefreshing()) {
                            baseSwipeRefreshLayout.setRefreshing(true);
                            startLoadDashboard();
                        }
                    }
                });
                baseSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
