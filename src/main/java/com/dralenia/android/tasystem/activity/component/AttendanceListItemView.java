/*
 * Shows one day of attendance in a list. The constructor builds a fixed view tree once, and set
 * fills every text, highlight and visibility from the day's data, so a recycled view keeps nothing
 * from an earlier day. From top to bottom the tree holds an optional subheader, the day block, a
 * divider and a progress spinner. The day block stacks the date and its remark, the in and out
 * times with the worked time, and then the general remark, in remark, late, out remark and
 * insufficient lines, each hidden when it has nothing to show. setRefresher turns the view into a
 * spinner-only placeholder, and the next set turns it back.
 */
package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dralenia.android.tasystem.R;

import java.util.Date;

public class AttendanceListItemView extends LinearLayout {
    private Context context;
    private StyledTextView subheaderTextView;
    private StyledTextView dateTextView;
    private StyledTextView dateRemarkTextView;
    private StyledTextView inTimeTextView;
    private StyledTextView outTimeTextView;
    private StyledTextView workTimeTextView;

    private StyledTextView remarksTextView;
    private StyledTextView inRemarkTextView;
    private StyledTextView lateTextView;
    private StyledTextView outRemarkTextView;
    private StyledTextView insufficientTextView;
    private LinearLayout itemLinearLayout;
    private View dividerView;
    private ProgressBar refresherProgressBar;

    /**
     * The day block and the spinner both start visible, so callers choose one by calling set or
     * setRefresher before the row is shown.
     */
    public AttendanceListItemView(final Context context) {
        super(context);
        this.context = context;

        int threeQuarterIconSize = DisplayScale.dp2px(context, 16);
        int threeQuarterIconPadding = DisplayScale.dp2px(context, 4);
        int sixteenDp = DisplayScale.dp2px(context, 16);
        int dividerHeight = DisplayScale.dp2px(context, 1);

        // StyledTextView style flags
        subheaderTextView = new StyledTextView(context, StyledTextView.SUBHEADER);
        subheaderTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        subheaderTextView.setPadding(sixteenDp, sixteenDp, sixteenDp, 0);

        dateTextView = new StyledTextView(context, StyledTextView.TITLE | StyledTextView.PRIMARY);
        dateRemarkTextView = new StyledTextView(context, StyledTextView.SINGLELINED | StyledTextView.MARQUEE | StyledTextView.PRIMARY);
        dateRemarkTextView.setPadding(sixteenDp, 0, 0, 0);
        dateRemarkTextView.setGravity(Gravity.RIGHT);
        dateRemarkTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // createLinearLayout puts the date on the left, while the remark takes MATCH_PARENT width
        // with right gravity, so its text sits at the row's right edge.
        LinearLayout dayLine = createLinearLayout(dateTextView, dateRemarkTextView);

        ImageView scheduleIcon = new ImageView(context);
        scheduleIcon.setImageResource(R.drawable.ic_schedule_black_24dp);
        // The icon's width is its 16 dp size plus the 4 dp right padding, so the drawable keeps 16
        // dp and the padding separates it from the in time.
        scheduleIcon.setLayoutParams(new ViewGroup.LayoutParams(threeQuarterIconSize + threeQuarterIconPadding, threeQuarterIconSize));
        scheduleIcon.setPadding(0, 0, threeQuarterIconPadding, 0);

        inTimeTextView = new StyledTextView(context);
        outTimeTextView = new StyledTextView(context);
        StyledTextView timeSeparatorTextView = new StyledTextView(context);
        timeSeparatorTextView.setText(" - ");

        LinearLayout inOutLinearLayout = new LinearLayout(context);
        inOutLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        inOutLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inOutLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        inOutLinearLayout.addView(scheduleIcon);
        inOutLinearLayout.addView(inTimeTextView);
        inOutLinearLayout.addView(timeSeparatorTextView);
        inOutLinearLayout.addView(outTimeTextView);

        workTimeTextView = new StyledTextView(context);
        workTimeTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        workTimeTextView.setGravity(Gravity.RIGHT);
        // Same two-column pattern: the in and out times on the left, the worked time right-aligned
        // in the remaining width.
        LinearLayout textLinearLayout = createLinearLayout(inOutLinearLayout, workTimeTextView);

        remarksTextView = new StyledTextView(context);
        inRemarkTextView = new StyledTextView(context, StyledTextView.EMPHASIZED);
        lateTextView = new StyledTextView(context, StyledTextView.HIGHLIGHTED);
        outRemarkTextView = new StyledTextView(context, StyledTextView.EMPHASIZED);
        insufficientTextView = new StyledTextView(context, StyledTextView.HIGHLIGHTED);

        itemLinearLayout = new LinearLayout(context);
        itemLinearLayout.setOrientation(LinearLayout.VERTICAL);
        itemLinearLayout.setGravity(Gravity.LEFT);
        itemLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemLinearLayout.setPadding(sixteenDp, sixteenDp, sixteenDp, sixteenDp);
        itemLinearLayout.addView(dayLine);
        itemLinearLayout.addView(textLinearLayout);
        itemLinearLayout.addView(remarksTextView);
        itemLinearLayout.addView(inRemarkTextView);
        itemLinearLayout.addView(lateTextView);
        itemLinearLayout.addView(outRemarkTextView);
        itemLinearLayout.addView(insufficientTextView);

        dividerView = new View(context);
        dividerView.setBackgroundColor(Color.argb(24, 0, 0, 0));
        dividerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
        dividerView.setVisibility(View.GONE);

        refresherProgressBar = new ProgressBar(context);
        refresherProgressBar.setIndeterminate(true);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER_HORIZONTAL);

        addView(subheaderTextView);
        addView(itemLinearLayout);
        addView(dividerView);
        addView(refresherProgressBar);
    }

    public void set(final Date date, final String dateRemark, final String[] remarks, final Date inTime, final String inRemark, final Date outTime, final String outRemark, final int workMinutes, final int lateMinutes, final int earlyMinutes, final boolean showInsufficient, final String subheader, final boolean showDivider) {
        String dateString = DateTimeUtil.getDateStringWithDOW(context, date);
        String dateRemarkString = dateRemark != null ? dateRemark : "";

        String inTimeString = inTime != null ? DateTimeUtil.getTimeString(context, inTime) : "";
        String outTimeString = outTime != null ? DateTimeUtil.getTimeString(context, outTime) : "";
        // Zero or negative worked minutes show " - " instead of a duration.
        String workTimeString = workMinutes > 0 ? DateTimeUtil.getHoursMinutes(context, workMinutes) : " - ";

        boolean hasInRemark = inRemark != null;
        boolean hasOutRemark = outRemark != null;
        boolean isLate = lateMinutes > 0;
        boolean isInsufficient = earlyMinutes > 0;
        boolean hasSubheader = subheader != null;

        int inRemarkVisibility = hasInRemark ? View.VISIBLE : View.GONE;
        int outRemarkVisibility = hasOutRemark ? View.VISIBLE : View.GONE;
        int lateVisibility = isLate ? View.VISIBLE : View.GONE;
        // The insufficient line needs both a positive earlyMinutes and the showInsufficient flag.
        int insufficientVisibility = isInsufficient && showInsufficient ? View.VISIBLE : View.GONE;
        int subheaderVisibility = hasSubheader ? View.VISIBLE : View.GONE;
        int dividerVisibility = showDivider ? View.VISIBLE : View.GONE;

        String inRemarkString = hasInRemark ? inRemark : "";
        String outRemarkString = hasOutRemark ? outRemark : "";
        // These strings are built even for zero minutes, but the late and insufficient lines are
        // shown only when their minute count is positive.
        String lateString = "Late: " + DateTimeUtil.getHoursMinutes(context, lateMinutes);
        String insufficientString = "Insufficient: " + DateTimeUtil.getHoursMinutes(context, earlyMinutes);
        String subheaderString = hasSubheader ? subheader : "";

        // Only the first remark is displayed, and a null or empty first remark hides the line.
        String remarkString = remarks != null && remarks.length >= 1 ? remarks[0] : null;
        int remarkVisibility = remarkString != null && remarkString.length() >= 1 ? View.VISIBLE : View.GONE;

        dateTextView.setText(dateString);
        dateRemarkTextView.setText(dateRemarkString);
        inTimeTextView.setText(inTimeString);
        // Highlighting follows the minute counts alone. Late minutes mark the in time, and early
        // minutes mark both the out time and the worked time, even when showInsufficient hides the
        // insufficient line.
        inTimeTextView.setHighlighted(isLate);
        inTimeTextView.setEmphasized(hasInRemark);
        outTimeTextView.setText(outTimeString);
        outTimeTextView.setHighlighted(isInsufficient);
        outTimeTextView.setEmphasized(hasOutRemark);
        workTimeTextView.setText(workTimeString);
        workTimeTextView.setHighlighted(isInsufficient);

        remarksTextView.setText(remarkString);
        remarksTextView.setVisibility(remarkVisibility);
        inRemarkTextView.setText(inRemarkString);
        inRemarkTextView.setVisibility(inRemarkVisibility);
        outRemarkTextView.setText(outRemarkString);
        outRemarkTextView.setVisibility(outRemarkVisibility);
        lateTextView.setText(lateString);
        lateTextView.setVisibility(lateVisibility);
        insufficientTextView.setText(insufficientString);
        insufficientTextView.setVisibility(insufficientVisibility);

        subheaderTextView.setText(subheaderString);
        subheaderTextView.setVisibility(subheaderVisibility);
        dividerView.setVisibility(dividerVisibility);
        // The day block is shown and the spinner hidden on every call, undoing any earlier
        // setRefresher on a recycled view.
        itemLinearLayout.setVisibility(View.VISIBLE);
        refresherProgressBar.setVisibility(View.GONE);
    }

    /**
     * Everything except the spinner is hidden; passing false makes the spinner INVISIBLE, so the
     * row still takes up space.
     */
    public void setRefresher(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        subheaderTextView.setVisibility(View.GONE);
        itemLinearLayout.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        refresherProgressBar.setVisibility(visibility);
    }

    /**
     * Builds a full-width horizontal row that holds two views side by side, used for both the date
     * line and the time line.
     */
    private LinearLayout createLinearLayout(View view1, View view2) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.FILL_HORIZONTAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(view1);
        linearLayout.addView(view2);
        return linearLayout;
    }
}
