/*
 * Shows the current customer's leave balances in a swipe-to-refresh list. A refresh calls
 * startLoadLeaveBalance, which asks Command for the balances of the customer held in Session. On
 * success the shared list is refilled in place and the adapter notified; on failure a snackbar
 * offers a retry that reruns the same load. The adapter and getView both read the one list object
 * the fragment fills, so it has to be changed in place rather than replaced. The pending request
 * is cancelled when the view is destroyed.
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
import com.dralenia.android.tasystem.communication.LeaveBalance;
import com.dralenia.android.tasystem.communication.Session;

import java.util.ArrayList;

public class LeaveBalanceFragment extends BaseSwipeFragment {

    /**
     * The one backing list for the adapter, filled with clear and addAll so the adapter keeps
     * seeing the same object.
     */
    private ArrayList<LeaveBalance> leaveBalanceArrayList = new ArrayList<>();
    private LeaveBalanceAdapter leaveBalanceAdapter;

    public static LeaveBalanceFragment newInstance() {
        LeaveBalanceFragment fragment = new LeaveBalanceFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the layout and baseSwipeRefreshLayout, and the list view goes
        // inside that refresh layout so the swipe gesture wraps it.
        RelativeLayout view = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity activity = getActivity();
        // The -1 resource id is never inflated, because getView is overridden and builds every row
        // itself.
        leaveBalanceAdapter = new LeaveBalanceAdapter(activity, -1, leaveBalanceArrayList);
        ListView listView = new ListView(activity);
        listView.setAdapter(leaveBalanceAdapter);
        baseSwipeRefreshLayout.addView(listView);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Asks Command to drop the pending balance request before the view that its listener
        // updates goes away.
        Command.getInstance(getActivity()).cancelGetLeaveBalance();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        startLoadLeaveBalance();
    }

    private void startLoadLeaveBalance() {
        dismissSnackbar();
        FragmentActivity activity = getActivity();
        // Progress is set up before the request; on success it is set again, this time with the
        // empty-list message.
        setBaseProgress(false);
        String customerId = Session.getInstance().getCustomerId();
        Command.getInstance(activity).getLeaveBalance(customerId, new Command.LeaveBalanceListener() {
            @Override
            public void onSuccess(ArrayList<LeaveBalance> leaveBalances) {
                // Refill in place: the adapter holds this same list, so assigning a new list to
                // the field would leave the adapter showing the old rows.
                leaveBalanceArrayList.clear();
                leaveBalanceArrayList.addAll(leaveBalances);
                leaveBalanceAdapter.notifyDataSetChanged();
                baseSwipeRefreshLayout.setRefreshing(false);
                // With zero balances the no-balance message is passed; otherwise null is passed,
                // so three balances give null and only the rows show.
                setBaseProgress(false, leaveBalanceArrayList.size() == 0 ? getString(R.string.leave_no_leave_balance) : null);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                showSnackbar(errorCode, new BaseFragment.OnSnackbarActionListener() {
                    public void onSnackbarActionClicked() {
                        // Retry only when no refresh is running, and mark refreshing first, so a
                        // second tap does nothing until this load ends.
                        if (!baseSwipeRefreshLayout.isRefreshing()) {
                            baseSwipeRefreshLayout.setRefreshing(true);
                            startLoadLeaveBalance();
                        }
                    }
                });
                // Stops the spinner while the snackbar reports the error; the rows from the last
                // good load stay in the list.
                baseSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private class LeaveBalanceAdapter extends ArrayAdapter<LeaveBalance> {
        private Context context;

        public LeaveBalanceAdapter(Context context, int textViewResourceId, ArrayList<LeaveBalance> data) {
            super(context, textViewResourceId, data);
            this.context = context;
            leaveBalanceArrayList = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row shows the year, the from and to month-day range, and the balance and taken
            // days, all formatted through DateTimeUtil.
            LeaveBalance data = leaveBalanceArrayList.get(position);
            String textTop = String.valueOf(data.year);
            String textMiddle = DateTimeUtil.getMonthDayString(context, data.fromDate) + " - " +
                    DateTimeUtil.getMonthDayString(context, data.toDate);
            String textBottom = getResources().getString(R.string.leave_balance) + ": " + DateTimeUtil.getDays(context, data.balanceDays) + ", " +
                    getResources().getString(R.string.leave_taken) + ": " + DateTimeUtil.getDays(context, data.takenDays);
            IconListItemView iconListItemView = new IconListItemView(context, -1, textTop, textBottom, textMiddle, null);
            return iconListItemView;
        }
    }
}
