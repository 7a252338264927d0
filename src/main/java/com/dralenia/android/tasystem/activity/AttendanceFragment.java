/*
 * Shows the signed-in customer's attendance as a day-by-day list with pull-to-refresh, loading at
 * most 30 days per request through Command.getAttendance. The list keeps the newest days at the
 * top and one null-date placeholder row at the bottom. A swipe refreshes from the newest loaded
 * day forward, and scrolling onto the placeholder pages older days in below it.
 * attendanceLatestDate and attendanceOldestDate track the loaded range, and resetAttendance clears
 * them before a new search date is fetched. A date button in the activity's app bar sets toDate as
 * the upper bound, and the adapter reads the fragment's list and isLoadingOldLog flag.
 */
package com.dralenia.android.tasystem.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.AttendanceListItemView;
import com.dralenia.android.tasystem.activity.component.BaseFragment;
import com.dralenia.android.tasystem.activity.component.BaseSwipeFragment;
import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.communication.AttendanceRecord;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AttendanceFragment extends BaseSwipeFragment {
    /**
     * Number of days covered by one request: each window spans the start day plus FETCH_SIZE - 1
     * more, so 30 days.
     */
    private final int FETCH_SIZE = 30;
    /**
     * The adapter holds this same list by reference, so every change here must be followed by a
     * matching notify call on attendanceAdapter. Records are newest first, and a null-date
     * placeholder, when present, is the last element.
     */
    private ArrayList<AttendanceRecord> attendanceRecordArrayList = new ArrayList<AttendanceRecord>();
    private LinearLayout appBarAttendanceSearchLayout;
    private Button dateButton;
    private AttendanceAdapter attendanceAdapter;
    private LinearLayoutManager recyclerViewLinearLayoutManager;

    /**
     * Newest loaded day, which is the start of the next refresh window; null until the first
     * non-empty latest fetch.
     */
    private Calendar attendanceLatestDate = null;
    /**
     * Oldest loaded day and the anchor for paging backwards; set by the first non-empty latest
     * fetch, then moved back by each older fetch.
     */
    private Calendar attendanceOldestDate = null;
    /**
     * Optional search bounds. fromDate raises the start of a window and toDate (midnight of the
     * picked day) caps its end; null means unbounded, and a null toDate means today.
     */
    private Calendar fromDate = null;
    private Calendar toDate = null;
    /**
     * True while an older-page request is in flight, which blocks a second one; the adapter also
     * reads it to show the spinner on the placeholder row.
     */
    boolean isLoadingOldLog = false;

    public static AttendanceFragment newInstance() {
        AttendanceFragment fragment = new AttendanceFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class supplies the layout and baseSwipeRefreshLayout, and the RecyclerView
        // built here is added into that refresh layout.
        RelativeLayout layout = (RelativeLayout)super.onCreateView(inflater, container, savedInstanceState);

        final Activity activity = getActivity();

        attendanceAdapter = new AttendanceAdapter(attendanceRecordArrayList);

        recyclerViewLinearLayoutManager = new LinearLayoutManager(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(recyclerViewLinearLayoutManager);
        recyclerView.setAdapter(attendanceAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Paging starts only when the scroll state changes with the placeholder as the
                // last visible row, and the flag prevents overlapping requests. The flag is set
                // before the placeholder is rebound so that the row shows the spinner.
                if (!isLoadingOldLog && isPlaceholderItemVisible()) {
                    isLoadingOldLog = true;
                    updatePlaceholderItem();

                    // fetch older
                    fetchOldAttendance();
                }
            }
        });

        baseSwipeRefreshLayout.addView(recyclerView);

        // The search bar lives in the activity's app bar, not in this fragment's layout, so it is
        // looked up through the activity and is hidden again in onDestroyView.
        appBarAttendanceSearchLayout = activity.findViewById(R.id.appBarAttendanceSearchLayout);
        initSearchToolbar();

        return layout;
    }

    private void initSearchToolbar() {
        final Activity activity = getActivity();

        dateButton = activity.findViewById(R.id.appBarAttendanceSearchDateButton);
        dateButton.setText(R.string.today);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                // Reopens the picker on the current search date; with none set, the picker keeps
                // its own default.
                if (toDate != null) {
                    datePickerFragment.setDate(toDate);
                }

                java.util.Date tomorrow = DateTimeUtil.getTomorrow();
                // Caps the selection at one millisecond before the instant returned by
                // getTomorrow, so no later day can be picked.
                datePickerFragment.setMaxDate(tomorrow.getTime() - 1);

                datePickerFragment.setNeutralButton(getString(R.string.today));
                datePickerFragment.setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Builds local midnight of the picked day. Milliseconds are cleared
                        // because equals below compares exact instants, and a stray millisecond
                        // would make the same day look changed.
                        Calendar newToDate = Calendar.getInstance();
                        newToDate.set(year, month, dayOfMonth, 0, 0, 0);
                        newToDate.set(Calendar.MILLISECOND, 0);

                        // Only a different day triggers a reload. The list and both range markers
                        // are cleared first, so the new window is computed from toDate and not
                        // from stale loaded dates.
                        if (toDate == null || !toDate.equals(newToDate)) {
                            toDate = newToDate;

                            resetAttendance();
                            baseSwipeRefreshLayout.setRefreshing(true);
                            fetchLatestAttendance();

                            updateSearchToolbarIcon();
                        }

                        // The label is updated even when the day is unchanged.
                        dateButton.setText(DateTimeUtil.getDateStringWithDOW(activity, newToDate.getTime(), false));
                    }

                    // The neutral "today" button drops the upper bound, and reloads only if a
                    // bound was set.
                    public void onDateReset(DatePicker view) {
                        if (toDate != null) {
                            toDate = null;

                            resetAttendance();
                            baseSwipeRefreshLayout.setRefreshing(true);
                            fetchLatestAttendance();

                            updateSearchToolbarIcon();
                        }

                        dateButton.setText(R.string.today);
                    }
                });
                datePickerFragment.show(getActivity().getSupportFragmentManager(), "AttendanceToDate");
            }
        });
    }

    /**
     * The search icon is tinted whenever either bound is set, while the date button is highlighted
     * only when toDate is set.
     */
    private void updateSearchToolbarIcon() {
        // enable or disable the icon
        tintActionMenuIcon(R.id.action_attendance_search, fromDate != null || toDate != null);

        // update the text colors
        int primaryTextColor = getResources().getColor(R.color.colorToolbarPrimary);
        int highlightedTextColor = getResources().getColor(R.color.colorToolbarHighlighted);
        dateButton.setTextColor(toDate != null ? highlightedTextColor : primaryTextColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, R.id.action_attendance_search, 100, R.string.title_search)
            .setIcon(R.drawable.ic_search_black_24dp)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Posted to the search layout's queue so the tint is applied after this callback has added
        // the menu item.
        appBarAttendanceSearchLayout.post(new Runnable() {
            @Override
            public void run() {
                updateSearchToolbarIcon();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search icon toggles the app-bar search layout between shown and gone, and every item
        // selection is reported as handled.
        int visibility = appBarAttendanceSearchLayout.getVisibility();
        appBarAttendanceSearchLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        return true;
    }

    @Override
    public void onDestroyView() {
        // Pending requests are cancelled so their callbacks do not update this torn-down view. The
        // icon and search bar belong to the activity and outlive this view, so they are reset
        // here.
        cancelAllRequests();

        tintActionMenuIcon(R.id.action_attendance_search, false);
        appBarAttendanceSearchLayout.setVisibility(View.GONE);

        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // A swipe continues from attendanceLatestDate, so it refetches from the newest loaded day
        // onward, not the whole list.
        fetchLatestAttendance();
        updateSearchToolbarIcon();
    }

    private boolean isPlaceholderItemVisible() {
        // True only when the last visible row is the last list element and that element has a null
        // date. For example, with 31 items and position 30 visible and holding the placeholder, it
        // returns true; -1, when nothing is laid out, returns false.
        int lastVisibleItemPosition = recyclerViewLinearLayoutManager.findLastVisibleItemPosition();
        if (lastVisibleItemPosition < 0 || lastVisibleItemPosition != (attendanceRecordArrayList.size() - 1)) {
            return false;
        }

        AttendanceRecord lastItem = attendanceRecordArrayList.get(lastVisibleItemPosition);
        return lastItem.date == null;
    }

    private void updatePlaceholderItem() {
        int lastItemPosition = attendanceRecordArrayList.size() - 1;
        // Rebinds the placeholder so it picks up the current isLoadingOldLog value; this only
        // happens when at least one real row sits above it (index > 0).
        if (lastItemPosition > 0 && attendanceRecordArrayList.get(lastItemPosition).date == null) {
            attendanceAdapter.notifyItemChanged(lastItemPosition);
        }
    }

    /**
     * Returns the index of the last element when it is the placeholder, or -1 when the list is
     * empty or ends with a real record.
     */
    private int getPlaceholderItemPosition() {
        int length = attendanceRecordArrayList.size();
        int lastItemPosition = length - 1;
        if (length >= 1 && attendanceRecordArrayList.get(lastItemPosition).date == null) {
            return lastItemPosition;
        }
        return -1;
    }

    private void cancelAllRequests() {
        // Also clears both loading indicators, so a cancelled request leaves no spinner running
        // and paging can start again.
        Command.getInstance(getActivity()).cancelGetAttendance();

        baseSwipeRefreshLayout.setRefreshing(false);
        isLoadingOldLog = false;
    }

    private void resetAttendance() {
        cancelAllRequests();

        attendanceRecordArrayList.clear();
        attendanceLatestDate = attendanceOldestDate = null;
        attendanceAdapter.notifyDataSetChanged();

        setBaseProgress(false);
    }

    /**
     * With data loaded, the window runs forward from the newest loaded day; otherwise it runs
     * backward from toDate or from now.
     */
    private void fetchLatestAttendance() {
        // prevent the swipe refresh trigger the second API calls
        if (!baseSwipeRefreshLayout.isRefreshing()) {
            baseSwipeRefreshLayout.setRefreshing(true);
        }

        setBaseProgress(false);
        dismissSnackbar();

        FragmentActivity activity = getActivity();
        String customerId = Session.getInstance().getCustomerId();

        Calendar from;
        Calendar to;

        // Example: if the newest loaded day is the 10th, the window is the 10th to the 39th, cut
        // at toDate if that comes sooner. Starting on the 10th refetches that day so it can be
        // replaced with fresh data.
        if (attendanceLatestDate != null) {
            from = (Calendar)attendanceLatestDate.clone();
            to = (Calendar)from.clone();
            to.add(Calendar.DAY_OF_MONTH, (FETCH_SIZE - 1));

            if (toDate != null && to.after(toDate)) {
                to = (Calendar)toDate.clone();
            }
        } else {
            // Example with no data and no toDate: to is now and from is 29 days earlier, a 30-day
            // window, raised to fromDate if that bound is later.
            to = (toDate != null) ? (Calendar)toDate.clone() : Calendar.getInstance();
            from = (Calendar)to.clone();
            from.add(Calendar.DAY_OF_MONTH, -(FETCH_SIZE - 1));

            if (fromDate != null && from.before(fromDate)) {
                from = (Calendar)fromDate.clone();
            }
        }

        Command.getInstance(activity).getAttendance(
            customerId,
            from.getTime(),
            to.getTime(),
            new Command.AttendanceListener() {
                @Override
                public void onSuccess(ArrayList<AttendanceRecord> response) {
                    // The code treats response index 0 as the newest day and the last index as the
                    // oldest.
                    int length = response.size();

                    if (length > 0) {
                        int lastItemPosition = length - 1;

                        // The oldest record of this response is compared with the list's current
                        // top to detect the day fetched again.
                        AttendanceRecord responseOldestRecord = response.get(lastItemPosition);
                        AttendanceRecord recordArrayListFirstRecord = (attendanceRecordArrayList.size() > 0) ? attendanceRecordArrayList.get(0) : null;

                        // add the placeholder for bottom refresher
                        if (attendanceRecordArrayList.size() == 0) {
                            // On the first load the placeholder goes in first, so the response is
                            // inserted above it.
                            attendanceRecordArrayList.add(AttendanceRecord.createPlaceholder());
                            attendanceAdapter.notifyItemInserted(0);
                        } else if (recordArrayListFirstRecord != null && DateTimeUtil.isDayEquals(recordArrayListFirstRecord.date, responseOldestRecord.date, TimeZone.getDefault())) {
                            // remove the record on the top of the list, if the same day is fetched again
                            attendanceRecordArrayList.remove(0);
                            attendanceAdapter.notifyItemRemoved(0);
                        }

                        attendanceRecordArrayList.addAll(0, response);        // add new dates at top of the list
                        attendanceAdapter.notifyItemRangeInserted(0, length);

                        // attendanceLatestDate always moves to the newest returned day.
                        // attendanceOldestDate is set only on the first load, because later
                        // refreshes only reach forward.
                        if (attendanceLatestDate == null) {
                            attendanceLatestDate = Calendar.getInstance();
                        }
                        attendanceLatestDate.setTime(response.get(0).date);

                        if (attendanceOldestDate == null) {
                            attendanceOldestDate = Calendar.getInstance();
                            attendanceOldestDate.setTime(response.get(lastItemPosition).date);
                        }
                    }

                    // Runs even when the response is empty; the no-record message shows only if
                    // the list is still empty.
                    baseSwipeRefreshLayout.setRefreshing(false);

                    if (attendanceRecordArrayList.size() == 0) {
                        setBaseProgress(false, getString(R.string.attendance_no_record));
                    }
                }

                @Override
                public void onFailed(int statusCode, String responseString) {
                    // remove the progress spinner
                    showSnackbar(statusCode, new BaseFragment.OnSnackbarActionListener() {
                        @Override
                        public void onSnackbarActionClicked() {
                            // A retry is ignored while a refresh is already running, so a tap
                            // cannot launch a second request.
                            if (!baseSwipeRefreshLayout.isRefreshing()) {
                                baseSwipeRefreshLayout.setRefreshing(true);
                                fetchLatestAttendance();
                            }
                        }
                    });
                    baseSwipeRefreshLayout.setRefreshing(false);
                }
            });
    }

    /**
     * Loads the window that ends the day before attendanceOldestDate, appends it below the list
     * and re-adds the placeholder. attendanceOldestDate must already be set by a latest fetch.
     */
    private void fetchOldAttendance() {
        dismissSnackbar();

        FragmentActivity activity = getActivity();
        String customerId = Session.getInstance().getCustomerId();

        Calendar to = (Calendar)attendanceOldestDate.clone();
        to.add(Calendar.DAY_OF_MONTH, -1);      // minus one day because the oldest date is already loaded
        Calendar from = (Calendar)to.clone();
        // Example: if the oldest loaded day is the 31st, to is the 30th and from is the 1st, 30
        // days; from is raised to fromDate when that is later.
        from.add(Calendar.DAY_OF_MONTH, -(FETCH_SIZE - 1));

        if (fromDate != null && from.before(fromDate)) {
            from = (Calendar)fromDate.clone();
        }

        // When fromDate lies past the new end there is nothing older to load, so the placeholder
        // is removed to stop further paging and the flag is cleared.
        if (from.after(to)) {
            int position = getPlaceholderItemPosition();
            if (position >= 0) {
                attendanceRecordArrayList.remove(position);
                attendanceAdapter.notifyItemRemoved(position);
            }

            isLoadingOldLog = false;
            return;
        }

        Command.getInstance(activity).getAttendance(
            customerId,
            from.getTime(),
            to.getTime(),
            new Command.AttendanceListener() {
                @Override
                public void onSuccess(ArrayList<AttendanceRecord> response) {
                    // The placeholder is removed before appending and re-added after the new rows,
                    // so it stays last. An empty response leaves it removed, which ends paging.
                    int position = getPlaceholderItemPosition();
                    if (position >= 0) {
                        attendanceRecordArrayList.remove(position);
                        attendanceAdapter.notifyItemRemoved(position);
                    }

                    int length = response.size();
                    if (length > 0) {
                        int previousLength = attendanceRecordArrayList.size();
                        attendanceRecordArrayList.addAll(response);                      // append new dates at the end of the list
                        attendanceRecordArrayList.add(AttendanceRecord.createPlaceholder());        // don't forget to add placeholder at the end
                        attendanceAdapter.notifyItemRangeInserted(previousLength, length + 1);
                        // The row that was last before the append gets its week divider from the
                        // row below it, so it must be rebound.
                        if (previousLength > 0) {
                            attendanceAdapter.notifyItemChanged(previousLength - 1);
                        }

                        // Moves the paging anchor to the oldest returned day, so the next page
                        // ends the day before it.
                        attendanceOldestDate.setTime(response.get(length - 1).date);
                    }

                    isLoadingOldLog = false;
                }

                @Override
                public void onFailed(int statusCode, String responseString) {
                    showSnackbar(statusCode, new BaseFragment.OnSnackbarActionListener() {
                        @Override
                        public void onSnackbarActionClicked() {
                            if (!isLoadingOldLog) {
                                isLoadingOldLog = true;
                                updatePlaceholderItem();

                                fetchOldAttendance();
                            }
                        }
                    });
                    // Clearing the flag and rebinding the placeholder turns its spinner off; the
                    // retry sets the flag again before fetching.
                    isLoadingOldLog = false;

                    updatePlaceholderItem();
                }
            });
    }

    /**
     * Binds the shared record list. A null-date row renders as the loading row, and every other
     * row renders as a day whose month header and week divider depend on its neighbours.
     */
    private class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.ViewHolder> {
        private ArrayList<AttendanceRecord> attendanceRecordArrayList;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public AttendanceListItemView itemView;

            public ViewHolder(AttendanceListItemView v) {
                super(v);
                itemView = v;
            }
        }

        public AttendanceAdapter(ArrayList<AttendanceRecord> attendanceRecordArrayList) {
            this.attendanceRecordArrayList = attendanceRecordArrayList;
        }

        @Override
        public AttendanceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AttendanceListItemView attendanceListItemView = new AttendanceListItemView(parent.getContext());
            return new ViewHolder(attendanceListItemView);
        }

        @Override
        public void onBindViewHolder(AttendanceAdapter.ViewHolder holder, int position) {
            AttendanceRecord attendanceRecord = attendanceRecordArrayList.get(position);

            if (attendanceRecord.date == null) {
                // Placeholder item
                holder.itemView.setRefresher(isLoadingOldLog);
            } else {
                AttendanceRecord previousAttendanceRecord = position >= 1 ? attendanceRecordArrayList.get(position - 1) : null;
                AttendanceRecord nextAttendanceRecord = (position + 1) < attendanceRecordArrayList.size() ? attendanceRecordArrayList.get(position + 1) : null;

                // A month header appears on the first row and wherever the month differs from the
                // row above, e.g. a row for the 1st under a row from the previous month.
                String monthString = attendanceRecord.date != null && (previousAttendanceRecord == null || !DateTimeUtil.isMonthEquals(attendanceRecord.date, previousAttendanceRecord.date, TimeZone.getDefault())) ? DateTimeUtil.getYearMonthString(attendanceRecord.date) : null;
                // A divider is drawn when the row below is a real record with a different week
                // number; a placeholder below gives no divider.
                boolean isEndOfWeek = attendanceRecord.date != null && nextAttendanceRecord != null && nextAttendanceRecord.date != null
                    && DateTimeUtil.getWeekOfYear(attendanceRecord.date) != DateTimeUtil.getWeekOfYear(nextAttendanceRecord.date);
                // The argument passed after remainSec is false only for today's row.
                boolean isToday = DateTimeUtil.isToday(attendanceRecord.date);

                holder.itemView.set(
                    attendanceRecord.date,
                    attendanceRecord.holiday,
                    attendanceRecord.remarksArray,
                    attendanceRecord.inTime,
                    attendanceRecord.inTimeRemark,
                    attendanceRecord.outTime,
                    attendanceRecord.outTimeRemark,
                    attendanceRecord.elapsedSec,
                    attendanceRecord.lateSec,
                    attendanceRecord.remainSec,
                    !isToday,
                    monthString,
                    isEndOfWeek
                );
            }
        }

        @Override
        public int getItemCount() {
            return attendanceRecordArrayList.size();
        }
    }
}
