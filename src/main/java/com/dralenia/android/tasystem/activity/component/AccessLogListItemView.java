/*
 * Shows one access-log row that switches between an IconListItemView and an indeterminate spinner
 * used as a loading placeholder. The item view shows the entry's type, title, address, time,
 * remarks and, optionally, a date with day of week. The constructor and set build the same
 * strings, and set also brings the item view back after setRefresher has hidden it.
 */
package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Date;

public class AccessLogListItemView extends LinearLayout {
    private Context context;
    private IconListItemView listItemView;
    private ProgressBar refresherProgressBar;

    public AccessLogListItemView(Context context, Date date, String title, int type, String address, String remarks, boolean lessThanOneHour, boolean showDayOfWeek) {
        super(context);
        this.context = context;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);

        // The date string with day of week is built only when requested and when date is non-null;
        // otherwise null is passed.
        String dayOfWeekText = showDayOfWeek && date != null ? DateTimeUtil.getDateStringWithDOW(context, date) : null;

        listItemView = new IconListItemView(
            context,
            type,
            title,
            address,
            DateTimeUtil.getTimeString(context, date),
            remarks,
            dayOfWeekText
        );

        refresherProgressBar = new ProgressBar(context);
        refresherProgressBar.setVisibility(View.GONE);
        refresherProgressBar.setIndeterminate(true);

        addView(listItemView);
        addView(refresherProgressBar);
    }

    /**
     * Builds an empty row that set fills in later.
     */
    public AccessLogListItemView(Context context) {
        this(context, null, null, -1, null, null, false, false);
    }

    public void set(Date date, String title, int type, String address, String remarks, boolean lessThanOneHour, boolean _showDayOfWeek) {
        boolean showDayOfWeek = _showDayOfWeek && date != null;
        String dayOfWeekText = showDayOfWeek ? DateTimeUtil.getDateStringWithDOW(context, date) : null;

        listItemView.set(
            type,
            title,
            address,
            DateTimeUtil.getTimeString(context, date),
            remarks,
            dayOfWeekText
        );

        // A recycled view may last have been a refresher, so every set call shows the item and
        // hides the spinner.
        listItemView.setVisibility(View.VISIBLE);
        refresherProgressBar.setVisibility(View.GONE);
    }

    public void setRefresher(boolean visible) {
        listItemView.setVisibility(View.GONE);
        // Passing false makes the spinner INVISIBLE rather than GONE, so it still takes up space
        // in the row.
        refresherProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
