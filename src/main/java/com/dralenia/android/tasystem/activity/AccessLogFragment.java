/*
 * Shows access log records in a list that loads newest first, with a search bar in the activity's
 * app bar that filters by location, device and end date. fetchLatestAccessLog asks Command for
 * records after the newest loaded time and puts them at the top. When a trailing placeholder row
 * scrolls into view, fetchOldAccessLog asks for records before the oldest loaded time and adds
 * them at the end. The adapter reads the fragment's list and its isLoadingOldLog flag directly, so
 * every change to the list must be followed by a matching notify call. A filter change runs
 * resetAccessLog and then fetchLatestAccessLog, so the list is rebuilt from empty.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.AccessLogListItemView;
import com.dralenia.android.tasystem.activity.component.BaseFragment;
import com.dralenia.android.tasystem.activity.component.BaseSwipeFragment;
import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.activity.component.ItemSpinnerArrayAdapter;
import com.dralenia.android.tasystem.communication.AccessLog;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Relies on baseSwipeRefreshLayout and the progress and snackbar helpers from BaseSwipeFragment.
 */
public class AccessLogFragment extends BaseSwipeFragment {

    // Members

    private ArrayList<AccessLog> accessLogArrayList = new ArrayList<>();
    /**
     * Time bounds of the loaded records. Both are null when the list is empty. The newest is the
     * lower bound for a refresh and the oldest is the upper bound for paging.
     */
    private Date accessLogNewestTime = null;
    private Date accessLogOldestTime = null;

    private RecyclerView recyclerView;
    private LinearLayoutManager recyclerViewLinearLayoutManager;

    private AccessLogAdapter accessLogAdapter;

    /**
     * Set by the location spinner and consumed by the device spinner's listener, which is where
     * the reload is issued.
     */
    private boolean isRefreshPending = false;
    /**
     * Stops a second older-page request from starting while one is in flight. The adapter also
     * reads it to decide whether the placeholder shows its refresher.
     */
    private boolean isLoadingOldLog = false;

    /**
     * This layout belongs to the activity's app bar, not to this fragment's view, so it is hidden
     * again in onDestroyView.
     */
    private LinearLayout appBarAccessLogSearchLayout;
    private Spinner deviceSpinner;
    private Button dateButton;

    /**
     * An empty id means no filter, and updateSearchToolbarIcon treats it that way when deciding on
     * the highlight.
     */
    private String locationId = "";
    private String deviceId = "";
    private Date fromDate = null;
    private Date toDate = null;

    // Constructors

    public static AccessLogFragment newInstance() {
        return new AccessLogFragment();
    }

    public AccessLogFragment() {
    }

    // Life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the search action does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the base class inflates a RelativeLayout as its root.
        RelativeLayout view = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);

        Activity activity = getActivity();

        recyclerViewLinearLayoutManager = new LinearLayoutManager(activity);

        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(recyclerViewLinearLayoutManager);
        // The adapter is given this same list instance, so changes made here are what it renders.
        accessLogAdapter = new AccessLogAdapter(accessLogArrayList);
        recyclerView.setAdapter(accessLogAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load older records once the trailing placeholder comes into view
                if (!isLoadingOldLog && isPlaceholderItemVisible()) {
                    // The flag is set before the placeholder is rebound, so the rebind shows the
                    // refresher and later scroll events do not start another fetch.
                    isLoadingOldLog = true;
                    updatePlaceholderItem();
                    fetchOldAccessLog();
                }
            }
        });

        baseSwipeRefreshLayout.addView(recyclerView);

        // Looked up through the activity because the search bar lives outside this fragment's
        // view.
        appBarAccessLogSearchLayout = activity.findViewById(R.id.appBarAccesslogSearchLayout);

        initSearchToolbar();

        return view;
    }

    /**
     * Connects the location spinner, device spinner and date button to the filter fields, and
     * reloads the list when a value actually changes.
     */
    private void initSearchToolbar() {
        Activity activity = getActivity();
        Session session = Session.getInstance();

        // Null session lists become empty lists so the spinner adapters always receive a list.
        ArrayList locations = (session.getLocations() != null)
                ? session.getLocations()
                : new ArrayList<>();

        ArrayList devices = (session.getDevices() != null)
                ? session.getDevices()
                : new ArrayList<>();

        LinearLayout layout = activity.findViewById(R.id.appBarAccesslogSearchLayout);

        Spinner locationSpinner = activity.findViewById(R.id.appBarAccesslogSearchLocationSpinner);
        String anyLocation = getString(R.string.accesslog_any_location);
        locationSpinner.setAdapter(new ItemSpinnerArrayAdapter(activity, locations, anyLocation, anyLocation));
        locationSpinner.setSelection(0);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The flag is cleared on every location callback, so it is only true when this
                // particular selection changed the location.
                isRefreshPending = false;
                // The selected row's tag holds the id. It is compared with the current id so that
                // re-selecting the same location does nothing.
                String locationId = (String) view.getTag();
                if (!AccessLogFragment.this.locationId.equals(locationId)) {
                    AccessLogFragment.this.locationId = locationId;
                    isRefreshPending = true;

                    String anyDevice = getString(R.string.accesslog_any_device);
                    // The device choices are narrowed to the new location. The actual reload is
                    // left to the device listener, which sees isRefreshPending.
                    ArrayList devices = session.getDevices(AccessLogFragment.this.locationId);
                    deviceSpinner.setAdapter(new ItemSpinnerArrayAdapter(activity, devices, anyDevice, anyDevice));
                    updateSearchToolbarIcon();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        String anyDevice = getString(R.string.accesslog_any_device);
        deviceSpinner = activity.findViewById(R.id.appBarAccesslogSearchDeviceSpinner);
        deviceSpinner.setAdapter(new ItemSpinnerArrayAdapter(activity, devices, anyDevice, anyDevice));
        deviceSpinner.setSelection(0);
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A reload happens when the device changed or a location change left a reload
                // pending. For example, after switching location the flag is true, so the next
                // device callback resets and refetches even if the device id is unchanged.
                String deviceId = (String)view.getTag();
                if (!AccessLogFragment.this.deviceId.equals(deviceId)) {
                    AccessLogFragment.this.deviceId = deviceId;
                    isRefreshPending = true;
                }
                if (isRefreshPending) {
                    isRefreshPending = false;
                    resetAccessLog();
                    baseSwipeRefreshLayout.setRefreshing(true);
                    fetchLatestAccessLog();
                    updateSearchToolbarIcon();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dateButton = activity.findViewById(R.id.appBarAccesslogSearchDateButton);
        dateButton.setText(R.string.today);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment fragment = new DatePickerFragment();
                // The picker opens on the current end date when one is set.
                if (toDate != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(AccessLogFragment.this.toDate);
                    fragment.setDate(c);
                }

                // No date later than one millisecond before DateTimeUtil.getTomorrow() can be
                // chosen.
                fragment.setMaxDate(DateTimeUtil.getTomorrow().getTime() - 1);
                fragment.setNeutralButton(getString(R.string.today));
                fragment.setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar c = Calendar.getInstance();
                        // The chosen day becomes an inclusive upper bound at its last millisecond
                        // in local time. Picking 5 March gives 5 March 23:59:59.999.
                        c.set(year, month, dayOfMonth, 23, 59, 59);
                        c.set(Calendar.MILLISECOND, 999);

                        // The list is reloaded only when the end date differs, but the button
                        // label is updated either way.
                        if (toDate == null || (toDate != null && !AccessLogFragment.this.toDate.equals(c.getTime()))) {
                            AccessLogFragment.this.toDate = c.getTime();
                            resetAccessLog();
                            baseSwipeRefreshLayout.setRefreshing(true);
                            fetchLatestAccessLog();
                            updateSearchToolbarIcon();
                        }

                        dateButton.setText(DateTimeUtil.getDateStringWithDOW(activity, c.getTime(), false));
                    }

                    @Override
                    public void onDateReset(DatePicker view) {
                        if (toDate != null) {
                            AccessLogFragment.this.toDate = null;
                            resetAccessLog();
                            baseSwipeRefreshLayout.setRefreshing(true);
                            fetchLatestAccessLog();
                            updateSearchToolbarIcon();
                        }

                        dateButton.setText(R.string.today);
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });
    }

    /**
     * The search icon is highlighted when any filter is set. The date button is colored
     * separately, based only on toDate.
     */
    private void updateSearchToolbarIcon() {
        boolean highlightIcon = ((!locationId.isEmpty())
                || (!deviceId.isEmpty())
                || (fromDate != null)
                || (toDate != null));
        tintActionMenuIcon(R.id.action_accesslog_search, highlightIcon);

        int normalColor = getResources().getColor(R.color.colorToolbarPrimary);
        int highlightColor = getResources().getColor(R.color.colorToolbarHighlighted);

        dateButton.setTextColor((toDate != null) ? highlightColor : normalColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_accesslog_search, 100, R.string.title_search)
                .setIcon(R.drawable.ic_search_black_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Deferred with post so that updateSearchToolbarIcon runs after this method returns and
        // the item just added is in the menu.
        appBarAccessLogSearchLayout.post(new Runnable() {
            @Override
            public void run() {
                updateSearchToolbarIcon();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected option toggles the search bar, since the search action is the only item
        // this fragment adds.
        int visibility = appBarAccessLogSearchLayout.getVisibility();
        appBarAccessLogSearchLayout.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
        return true;
    }

    @Override
    public void onDestroyView() {
        // Pending requests are cancelled before the view goes away because their callbacks touch
        // the list and views. The icon tint and search bar are reset because they belong to the
        // activity.
        cancelAllRequests();
        tintActionMenuIcon(R.id.action_accesslog_search, false);
        appBarAccessLogSearchLayout.setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh only fetches records newer than those already shown. The existing list
        // is kept.
        fetchLatestAccessLog();
        updateSearchToolbarIcon();
    }

    // Internal functions

    private boolean isPlaceholderItemVisible() {
        // True only when the last visible position is the final index and that item is the
        // placeholder. The position is -1 when nothing is laid out.
        boolean isVisible = false;
        int lastVisiblePosition = recyclerViewLinearLayoutManager.findLastVisibleItemPosition();
        if (lastVisiblePosition >= 0) {
            if (lastVisiblePosition == (accessLogArrayList.size() - 1)) {
                AccessLog item = accessLogArrayList.get(lastVisiblePosition);
                if (item.isPlaceholder()) {
                    isVisible = true;
                }
            }
        }
        return isVisible;
    }

    private void updatePlaceholderItem() {
        int placeholderItemPosition = accessLogArrayList.size() - 1;
        if (placeholderItemPosition > 0) {
            AccessLog item = accessLogArrayList.get(placeholderItemPosition);
            if (item.isPlaceholder()) {
                // Rebinding makes onBindViewHolder read the current isLoadingOldLog value and show
                // or hide the refresher.
                accessLogAdapter.notifyItemChanged(placeholderItemPosition);
            }
        }
    }

    /**
     * Returns the index of a trailing placeholder, or -1 when the list is empty or ends with a
     * real record.
     */
    private int getPlaceholderItemPosition() {
        int count = accessLogArrayList.size();
        int position = count - 1;
        if (count >= 1) {
            AccessLog item = accessLogArrayList.get(position);
            if (item.isPlaceholder()) {
                return position;
            }
        }
        return -1;
    }

    private void cancelAllRequests() {
        Command.getInstance(getActivity()).cancelGetAccessLog();
        baseSwipeRefreshLayout.setRefreshing(false);
        // Cleared here so paging can start again once the cancelled request will never report
        // back.
        isLoadingOldLog = false;
    }

    /**
     * Emptying the list and both time bounds makes the next fetchLatestAccessLog start from the
     * filter's fromDate instead of from the newest loaded record.
     */
    private void resetAccessLog() {
        cancelAllRequests();
        accessLogArrayList.clear();
        accessLogNewestTime = null;
        accessLogOldestTime = null;
        accessLogAdapter.notifyDataSetChanged();
        setBaseProgress(false);
    }

    private void fetchLatestAccessLog() {
        setBaseProgress(false);
        dismissSnackbar();

        // Page size for each request.
        final int limit = 20;

        FragmentActivity activity = getActivity();
        String customerId = Session.getInstance().getCustomerId();
        // The lower bound starts one millisecond after the newest loaded record so that record is
        // not returned again. A newest time of 10:00:00.000 gives a start of 10:00:00.001.
        Date fromDate = accessLogNewestTime != null ? new Date(accessLogNewestTime.getTime() + 1) : AccessLogFragment.this.fromDate;
        Date toDate = AccessLogFragment.this.toDate;
        Command.getInstance(activity).getAccessLogBetween(customerId, limit, fromDate, toDate, locationId, deviceId, new Command.AccessLogListener() {
            @Override
            public void onSuccess(ArrayList<AccessLog> list, String firstKey, String lastKey, Date newestTime, Date oldestTime, boolean hasMoreRecord) {
                int count = list.size();
                if (count > 0) {
                    // A refresh that left newer records unfetched starts the list over from this
                    // page, so paging brings the records in between instead of skipping them.
                    if (hasMoreRecord && accessLogNewestTime != null) {
                        resetAccessLog();
                    }
                    // Only a first page gets a trailing placeholder. For example, 20 records with
                    // more remaining give [placeholder], then 20 records prepended, leaving the
                    // placeholder at index 20.
                    if (accessLogArrayList.size() == 0 && hasMoreRecord) {
                        accessLogArrayList.add(AccessLog.createPlaceholder());
                    }
                    accessLogArrayList.addAll(0, list.subList(0, count));
                    accessLogNewestTime = newestTime;
                    // The oldest bound is kept from the first page. Later refreshes only extend
                    // the newer end.
                    if (accessLogOldestTime == null) {
                        accessLogOldestTime = oldestTime;
                    }
                    accessLogAdapter.notifyItemRangeInserted(0, count);
                    // The record that used to be first is now at index count. Its day label
                    // depends on the record before it, which has changed, so it must be rebound.
                    if (accessLogArrayList.size() > count) {
                        accessLogAdapter.notifyItemChanged(count);
                    }
                    recyclerView.scrollToPosition(0);
                }

                if (accessLogArrayList.size() == 0) {
                    // An empty list after a successful fetch shows the no-records message in place
                    // of the list.
                    setBaseProgress(false, getString(R.string.accesslog_no_log_record));
                }
                baseSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailed(int errorCode, String errorDetails) {
                showSnackbar(errorCode, new BaseFragment.OnSnackbarActionListener() {
                    @Override
                    public void onSnackbarActionClicked() {
                        // The guard stops a retry tap from starting a second refresh while one is
                        // already running.
                        if (!baseSwipeRefreshLayout.isRefreshing()) {
                            baseSwipeRefreshLayout.setRefreshing(true);
                            fetchLatestAccessLog();
                        }
                    }
                });
                baseSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void fetchOldAccessLog() {
        dismissSnackbar();

        final int limit = 20;

        FragmentActivity activity = getActivity();
        String customerId = Session.getInstance().getCustomerId();
        Date fromDate = AccessLogFragment.this.fromDate;
        // Pages end one millisecond before the oldest loaded record. The filter's toDate is not
        // passed here. With no oldest time known, the upper bound is null.
        Date toDate = accessLogOldestTime != null ? new Date(accessLogOldestTime.getTime() - 1) : null;
        Command.getInstance(activity).getAccessLogBetween(customerId, limit, fromDate, toDate, locationId, deviceId, new Command.AccessLogListener() {
            @Override
            public void onSuccess(ArrayList<AccessLog> list, String firstKey, String lastKey, Date newestTime, Date oldestTime, boolean hasMoreRecord) {
                // The placeholder is removed first so that new records are appended after the last
                // real record.
                int existingPlaceholderItemPosition = getPlaceholderItemPosition();
                if (existingPlaceholderItemPosition >= 0) {
                    accessLogArrayList.remove(existingPlaceholderItemPosition);
                    accessLogAdapter.notifyItemRemoved(existingPlaceholderItemPosition);
                }

                int count = list.size();
                if (count > 0) {
                    int startPosition = accessLogArrayList.size();
                    accessLogArrayList.addAll(list.subList(0, list.size()));
                    accessLogOldestTime = oldestTime;
                    if (accessLogNewestTime == null) {
                        accessLogNewestTime = newestTime;
                    }
                    // A fresh placeholder is added only when more records exist, and count is
                    // raised so the insert notification covers it. An empty page adds no
                    // placeholder, which ends paging.
                    if (hasMoreRecord) {
                        accessLogArrayList.add(AccessLog.createPlaceholder());
                        count++;
                    }
                    accessLogAdapter.notifyItemRangeInserted(startPosition, count);
                }

                // Cleared on every success, including an empty page, so the scroll listener can
                // react again.
                isLoadingOldLog = false;
            }

            @Override
            public void onFailed(int errorCode, String errorDetails) {
                showSnackbar(errorCode, new BaseFragment.OnSnackbarActionListener() {
                    @Override
                    public void onSnackbarActionClicked() {
                        // The retry goes through the same guard and placeholder refresh that the
                        // scroll listener uses.
                        if (!isLoadingOldLog) {
                            isLoadingOldLog = true;
                            updatePlaceholderItem();
                            fetchOldAccessLog();
                        }
                    }
                });
                // The placeholder stays in place but its refresher is turned off, so scrolling to
                // it again retries.
                isLoadingOldLog = false;
                updatePlaceholderItem();
            }
        });
    }

    // Recycler adapter

    private class AccessLogAdapter extends RecyclerView.Adapter<AccessLogAdapter.ViewHolder> {
        /**
         * The fragment's list instance itself, not a copy, because the constructor stores the
         * reference it is given.
         */
        private ArrayList<AccessLog> accessLogArrayList;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public AccessLogListItemView accessLogListItemView;

            public ViewHolder(AccessLogListItemView accessLogListItemView) {
                super(accessLogListItemView);
                this.accessLogListItemView = accessLogListItemView;
            }
        }

        public AccessLogAdapter(ArrayList<AccessLog> list) {
            accessLogArrayList = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(new AccessLogListItemView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            AccessLog accessLog = accessLogArrayList.get(position);
            // The placeholder row shows only a refresher, which is visible while an older page is
            // loading.
            if (accessLog.isPlaceholder()) {
                holder.accessLogListItemView.setRefresher(isLoadingOldLog);
            } else {
                AccessLog previousAccessLog = (position > 0) ? accessLogArrayList.get(position - 1) : null;
                // The time label is hidden when this record falls on the same local day as the one
                // above it, so each day's label appears only on its first record. Index 0 has no
                // previous record, so its label is always shown.
                boolean hideTimeLabel = DateTimeUtil.isDayEquals(accessLog.accessTime, (previousAccessLog != null) ? previousAccessLog.accessTime : null, TimeZone.getDefault());
                // Access is granted only when the field equals "Granted" exactly, case included.
                boolean isGranted = accessLog.access.equals("Granted");
                int resId = getIconResId(accessLog.device);
                holder.accessLogListItemView.set(accessLog.accessTime, accessLog.device, resId, accessLog.location, accessLog.cardAlias, isGranted, !hideTimeLabel);
            }
        }

        @Override
        public int getItemCount() {
            // Returns zero when no list has been assigned.
            return (accessLogArrayList != null) ? accessLogArrayList.size() : 0;
        }

        /**
         * Case-sensitive substring checks, with "Toilet" checked first. "Backdoor outside" gets
         * the transfer icon, any other "Backdoor" name gets the walking icon, and everything else
         * gets the business icon.
         */
        private int getIconResId(String deviceName) {
            int resId;
            if (deviceName.contains("Toilet")) {
                resId = R.drawable.ic_wc_black_24dp;
            } else if (deviceName.contains("Backdoor")) {
                resId = deviceName.contains("outside")
                        ? R.drawable.ic_transfer_within_a_station_black_24dp
                        : R.drawable.ic_directions_walk_black_24dp;
            } else {
                resId = R.drawable.ic_business_black_24dp;
            }
            return resId;
        }
    }
}
