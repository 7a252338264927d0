/*
 * Shows the current customer's leave records in a swipe-to-refresh list, with the same load, retry
 * and cancel flow as the balance list. Command fetches the records for the Session customer, the
 * shared list is refilled in place, and the adapter is notified. Each row takes an icon from the
 * record type. Its text and day count come from the record's start, end and days: whole-day leave
 * shows dates only, and leave with a fractional part shows dates with times.
 */
package com.dralenia.android.tasystem.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.BaseFragment;
import com.dralenia.android.tasystem.activity.component.BaseSwipeFragment;
import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.activity.component.IconListItemView;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.LeaveRecord;
import com.dralenia.android.tasystem.communication.Session;

import java.util.ArrayList;
import java.util.Date;

public class LeaveRecordFragment extends BaseSwipeFragment {

    private ArrayList<LeaveRecord> leaveRecordArrayList = new ArrayList<>();
    private LeaveRecordAdapter leaveRecordAdapter;

    public static LeaveRecordFragment newInstance() {
        LeaveRecordFragment fragment = new LeaveRecordFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity activity = getActivity();
        leaveRecordAdapter = new LeaveRecordAdapter(activity, -1, leaveRecordArrayList);
        ListView listView = new ListView(activity);
        listView.setAdapter(leaveRecordAdapter);
        baseSwipeRefreshLayout.addView(listView);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Asks Command to drop the pending record request before the view that its listener
        // updates goes away.
        Command.getInstance(getActivity()).cancelGetLeaveRecord();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        startLoadLeaveRecord();
    }

    private void startLoadLeaveRecord() {
        dismissSnackbar();
        FragmentActivity activity = getActivity();
        setBaseProgress(false);
        String customerId = Session.getInstance().getCustomerId();
        Command.getInstance(activity).getLeaveRecord(customerId, new Command.LeaveRecordListener() {
            @Override
            public void onSuccess(ArrayList<LeaveRecord> leaveRecords) {
                // Refilled in place because the adapter keeps this same list object.
                leaveRecordArrayList.clear();
                leaveRecordArrayList.addAll(leaveRecords);
                leaveRecordAdapter.notifyDataSetChanged();
                baseSwipeRefreshLayout.setRefreshing(false);
                // With no records the empty-list message is shown; any record at all passes null.
                setBaseProgress(false, leaveRecordArrayList.size() == 0 ? getString(R.string.leave_no_leave_records) : null);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                showSnackbar(errorCode, new BaseFragment.OnSnackbarActionListener() {
                    public void onSnackbarActionClicked() {
                        // Retry only when idle, and show the spinner before starting, so repeated
                        // taps cannot stack loads.
                        if (!baseSwipeRefreshLayout.isRefreshing()) {
                            baseSwipeRefreshLayout.setRefreshing(true);
                            startLoadLeaveRecord();
                        }
                    }
                });
                baseSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private class LeaveRecordAdapter extends ArrayAdapter<LeaveRecord> {
        private Context context;

        /**
         * An exact SICK_LEAVE match is checked first, then any type containing ANNUAL_LEAVE, and
         * every other type falls back to the work drawable. The type must be non-null, since
         * equals is called on it.
         */
        private int getIconResId(String type) {
            if (type.equals("SICK_LEAVE")) {
                return R.drawable.ic_hotel_black_24dp;
            } else if (type.contains("ANNUAL_LEAVE")) {
                return R.drawable.ic_flight_takeoff_black_24dp;
            } else {
                return R.drawable.ic_work_black_24dp;
            }
        }

        public LeaveRecordAdapter(Context context, int textViewResourceId, ArrayList<LeaveRecord> data) {
            super(context, textViewResourceId, data);
            this.context = context;
            leaveRecordArrayList = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LeaveRecord data = leaveRecordArrayList.get(position);
            Date fromTime = data.startTime;
            Date toTime = data.endTime;
            // Splits days into whole days and hundredths: for example, 1.25 gives wholeDays 1 and
            // fractionalDays 25. Anything past the second decimal is dropped.
            int wholeDays = (int) Math.floor(data.days);
            int fractionalDays = (int) Math.floor((data.days - wholeDays) * 100);
            // Number of decimals to print: 0 for whole numbers, 1 when the hundredths end in zero,
            // and 2 otherwise. So 3.0 prints as 3, 0.5 (hundredths 50) as 0.5, and 1.25 as 1.25.
            int decimalPlaces = fractionalDays == 0 ? 0 : (fractionalDays % 10 == 0 ? 1 : 2);
            int iconResId = getIconResId(data.type);
            String textTop = DateTimeUtil.getDateString(context, fromTime);
            String textMiddle;
            // Whole-day leave shows dates only. 2.0 days shows start date - end date, while 1.0
            // day shows only the start date.
            if (fractionalDays == 0) {
                if (wholeDays > 1) {
                    textTop += " - " + DateTimeUtil.getDateString(context, toTime);
                }
                textMiddle = textTop;
            } else if (wholeDays == 0) {
                textTop += " " + DateTimeUtil.getTimeString(context, fromTime);
                textMiddle = textTop + " - " + DateTimeUtil.getTimeString(context, toTime);

            } else {
                // Whole days plus a fraction: the full start date-time to the full end date-time.
                textTop += " " + DateTimeUtil.getTimeString(context, fromTime);
                textMiddle = textTop + " - " + DateTimeUtil.getDateString(context, toTime) + " " + DateTimeUtil.getTimeString(context, toTime);
            }
            String textBottom = data.title + " Leave";
            // The format string is built from decimalPlaces, giving %.1f for 0.5. The plural unit
            // is used only when wholeDays exceeds one.
            String textLeft = String.format("%." + decimalPlaces + "f", data.days) + " " +
                    getResources().getString(wholeDays > 1 ? R.string.days : R.string.day);
            // textMiddle, which already includes textTop, is passed as the first text argument;
            // textTop itself is not passed.
            IconListItemView iconListItemView = new IconListItemView(context, iconResId, textMiddle, textBottom, textLeft, null);
            return iconListItemView;
        }
    }
}
