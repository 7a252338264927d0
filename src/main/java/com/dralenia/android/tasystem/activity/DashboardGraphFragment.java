/*
 * Shows a bar chart of working hours per day for the seven calendar days ending today, inside the
 * pull-to-refresh layout inherited from BaseSwipeFragment. onCreateView stacks a caption and a
 * chart that starts hidden. Each refresh calls startLoadDashboardGraph, which requests the
 * attendance records for that range. On success it reverses the records, keeps them in
 * attendanceRecordArrayList and turns each one into a bar, a date label and a color. The chart's
 * marker reads the same list by bar index to show the touched day's details; a failed load shows a
 * snackbar whose action retries, and destroying the view cancels the pending request.
 */
package com.dralenia.android.tasystem.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.BaseFragment;
import com.dralenia.android.tasystem.activity.component.BaseSwipeFragment;
import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.activity.component.DisplayScale;
import com.dralenia.android.tasystem.activity.component.StyledTextView;
import com.dralenia.android.tasystem.communication.AttendanceRecord;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class DashboardGraphFragment extends BaseSwipeFragment {

    /**
     * Records in chart order after the reversal, shared by the load callback and the marker; null
     * until the first non-empty load, which is why the marker checks for null and for range before
     * indexing.
     */
    private ArrayList<AttendanceRecord> attendanceRecordArrayList = null;

    private BarChart barChart;

    private Session session;

    public static DashboardGraphFragment newInstance() {
        return new DashboardGraphFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast relies on the base class returning a RelativeLayout; content goes into the
        // inherited baseSwipeRefreshLayout rather than straight into this root.
        RelativeLayout rootView = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity activity = getActivity();

        session = Session.getInstance();

        // 16 dp converted to pixels for this screen's density, used as the same padding on all
        // four sides of the content.
        final int padding = DisplayScale.dp2px(activity, 16.0F);

        // The chart is built with the parent fragment's context, so this fragment must be hosted
        // inside another fragment; with no parent, getParentFragment() returns null and this call
        // throws.
        initChart(getParentFragment().getContext());

        StyledTextView caption = new StyledTextView(activity, StyledTextView.CHART | StyledTextView.TITLE | StyledTextView.PRIMARY);
        caption.setText(R.string.dashboard_last_7_days_working_hour);

        LinearLayout graphContentView = new LinearLayout(activity);
        graphContentView.setOrientation(LinearLayout.VERTICAL);
        graphContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        graphContentView.setPadding(padding, padding, padding, padding);
        graphContentView.addView(caption);
        graphContentView.addView(barChart);
        // The caption and chart sit in one vertical layout inside the swipe layout; the chart
        // stays GONE until a load returns data.
        baseSwipeRefreshLayout.addView(graphContentView);

        return rootView;
    }

    /**
     * Configures the chart once per view: no legend, no right axis, left axis from 0 labelled in
     * hours, dates on a bottom x axis and a custom marker. It must run before onCreateView adds
     * barChart to the layout.
     */
    private void initChart(Context context) {
        barChart = new BarChart(context);
        barChart.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        barChart.setBackgroundColor(Color.TRANSPARENT);
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);
        barChart.setDescription("");
        // A maximum scale of 1 on both axes holds the chart at its initial zoom, so pinch and
        // double-tap zoom have no effect.
        barChart.getViewPortHandler().setMaximumScaleX(1f);
        barChart.getViewPortHandler().setMaximumScaleY(1f);
        barChart.getLegend().setEnabled(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getAxisLeft().setGridColor(getResources().getColor(R.color.colorDashboardChartGrid));
        barChart.getAxisLeft().setTextColor(getResources().getColor(R.color.colorDashboardChartText));
        barChart.getAxisLeft().setAxisMinValue(0f);
        barChart.getAxisLeft().setDrawAxisLine(false);
        barChart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                // Only magnitudes above 1 take the plural string, and the number is truncated. For
                // example 1.0 gives "1 hour", 0 gives "0 hour", and 1.5 gives "1 hours" because
                // 1.5 > 1 but prints as 1.
                int hours = Math.abs(value) > 1 ? R.string.hours : R.string.hour;
                return String.valueOf((int) value) + " " +  getString(hours);
            }
        });
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        barChart.getXAxis().setTextColor(getResources().getColor(R.color.colorDashboardChartText));
        barChart.getXAxis().setDrawGridLines(false);

        barChart.setMarkerView(new MarkerView(context, R.layout.main_dashboard_chart_marker_layout) {
            @Override
            public void refreshContent(Entry entry, Highlight highlight) {
                // The x index is the position given to each BarEntry when the data was built, so
                // it indexes attendanceRecordArrayList directly.
                int index = entry.getXIndex();
                String title = "-";
                String workingValue = "-";
                String dutyValueFromValue = "";
                String dutyValueToValue = "";
                // With no data or an index outside the list, the marker shows "-" for date and
                // working time and leaves both duty times blank.
                if (attendanceRecordArrayList != null &&
                        index >= 0 && index < attendanceRecordArrayList.size()) {
                    AttendanceRecord attendanceRecord = attendanceRecordArrayList.get(index);
                    title = DateTimeUtil.getMonthDayString(getContext(), attendanceRecord.date);
                    workingValue = DateTimeUtil.getHoursMinutes(getContext(), attendanceRecord.elapsedSec);
                    dutyValueFromValue = DateTimeUtil.getTimeString(getContext(), attendanceRecord.inTime);
                    dutyValueToValue = DateTimeUtil.getTimeString(getContext(), attendanceRecord.outTime);
                }

                final TextView titleLabel = findViewById(R.id.appBarDashboardChartMarkerTitle);
                final TextView workingValueLabel = findViewById(
                        R.id.appBarDashboardChartMarkerWorkingValueTextView);
                final TextView dutyValueFromValueLabel = findViewById(
                        R.id.appBarDashboardChartMarkerDutyValueFromTextView);
                final TextView dutyValueToValueLabel = findViewById(
                        R.id.appBarDashboardChartMarkerDutyValueToTextView);

                titleLabel.setText(title);
                workingValueLabel.setText(workingValue);
                dutyValueFromValueLabel.setText(dutyValueFromValue);
                dutyValueToValueLabel.setText(dutyValueToValue);
            }

            @Override
            public int getXOffset(float xpos) {
                int markerViewWidth = getWidth();
                int chartWidth = barChart.getWidth();
                // Flips the marker so it stays inside the chart. With a marker 200 wide on a chart
                // 1000 wide: at xpos 50 the offset is -49, putting its left edge at x=1. At xpos
                // 950, 950+100 > 1000, so the offset is 1000-950-200-1 = -151 and the right edge
                // lands at 999. Anywhere else the offset is -100, which centres the marker on the
                // bar.
                if (xpos < markerViewWidth / 2) {
                    // flip marker x-offset towards right hand side
                    return (int) (-xpos) + 1;
                } else if (xpos + markerViewWidth / 2 > chartWidth) {
                    // flip marker x-offset towards left hand side
                    return (chartWidth - (int) xpos - markerViewWidth) - 1;
                }
                return -getWidth() / 2;
            }

            @Override
            public int getYOffset(float ypos) {
                int markerViewHeight = getHeight();
                int chartHeight = barChart.getHeight();
                // The result cancels ypos, so the marker is always centred vertically in the chart
                // whatever the bar height. For example, with chart 600, marker 200 and ypos 450,
                // the centre is 200, the offset is -250 and the marker's top lands at 200.
                int verticalCenter = chartHeight / 2 - markerViewHeight / 2;

                return verticalCenter - (int) ypos;
            }
        });

        // Hidden until a successful load with at least one record makes it visible.
        barChart.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending attendance request before the views its callbacks update are torn
        // down.
        Command.getInstance(getActivity()).cancelGetAttendance();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        startLoadDashboardGraph();
    }

    /**
     * A bar uses the warning color only when the record has remaining or late seconds and is not
     * today's. Today's record always gets the normal color, whatever its remainSec and lateSec.
     */
    private int getChartBarColor(AttendanceRecord record) {
        final boolean normalUsage = (record.remainSec == 0 && record.lateSec == 0) ||
                DateTimeUtil.isToday(record.date);
        final int resId = normalUsage ? R.color.colorDashboardChartBarNormal : R.color.colorDashboardChartBarWarn;
        return getResources().getColor(resId);
    }

    // =============================================================================================
    // Rest API. Start Get Dashboard Graph
    // =============================================================================================

    private void startLoadDashboardGraph() {
        // Clears any earlier error snackbar and resets the base progress state, including the
        // no-information message that an empty result sets.
        dismissSnackbar();
        setBaseProgress(false);

        final String customerId = session.getCustomerId();
        final Calendar toDate = Calendar.getInstance();
        final Calendar fromDate = (Calendar) toDate.clone();
        // Subtracting 6 days gives 7 calendar days including today: on the 10th the range is the
        // 4th to the 10th. Both ends carry the current time of day.
        fromDate.add(Calendar.DATE, -6); // 7 days up to the 'to' date
        final Date fromDateObj = fromDate.getTime();
        final Date endDateObj = toDate.getTime();

        Command.getInstance(getActivity()).getAttendance(customerId, fromDateObj, endDateObj, new Command.AttendanceListener() {
            @Override
            public void onSuccess(ArrayList<AttendanceRecord> attendanceRecordList) {
                // On an empty result the old chart data and list stay in place, but the chart is
                // hidden and the no-information message is shown instead.
                final boolean hasInformation = (attendanceRecordList.size() > 0);

                if (hasInformation) {
                    // Reverses the callback's list in place and keeps that same list object, so
                    // bar indexes and marker lookups both follow the reversed order.
                    Collections.reverse(attendanceRecordList);
                    attendanceRecordArrayList = attendanceRecordList;

                    final FragmentActivity parentActivity = getActivity();
                    final ArrayList<BarEntry> entries = new ArrayList<>();
                    final ArrayList<String> labels = new ArrayList<>();
                    final ArrayList<Integer> colors = new ArrayList<>();
                    int index = 0;
                    for (AttendanceRecord attendanceRecord : attendanceRecordArrayList) {
                        // Converts seconds to fractional hours for the bar height. For example,
                        // 27000 s gives 7.5. The running index becomes the bar's x position.
                        final float hoursRate = (float) attendanceRecord.elapsedSec / (60 * 60);
                        entries.add(new BarEntry(hoursRate, index));
                        labels.add(DateTimeUtil.getMonthDayString(parentActivity, attendanceRecord.date));
                        colors.add(getChartBarColor(attendanceRecord));
                        index++;
                    }

                    final String title = getString(R.string.dashboard_last_7_days_working_hour);
                    final BarDataSet dataSet = new BarDataSet(entries, title);
                    dataSet.setDrawValues(false);
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    dataSet.setColors(colors);

                    barChart.setData(new BarData(labels, dataSet));
                    // Clears any highlight left from the previous data, so the marker does not
                    // point at a stale bar.
                    barChart.highlightValues(null);

                } else {
                    setBaseProgress(false, getString(R.string.dashboard_no_information));
                }

                // Visibility is set on both branches, and the spinner stops whether or not there
                // was data.
                barChart.setVisibility(hasInformation ? View.VISIBLE : View.GONE);
                baseSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailed(int responseCode, String errStr) {
                // The retry action only reloads when no refresh is running. It turns the spinner
                // on first, so repeated taps do not start parallel loads.
                showSnackbar(responseCode, new BaseFragment.OnSnackbarActionListener() {
                    @Override
                    public void onSnackbarActionClicked() {
                        if (!baseSwipeRefreshLayout.isRefreshing()) {
                            baseSwipeRefreshLayout.setRefreshing(true);
                            startLoadDashboardGraph();
                        }
                    }
                });
                // Stops the spinner once the error is shown; the chart keeps whatever visibility
                // and data it had before.
                baseSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
