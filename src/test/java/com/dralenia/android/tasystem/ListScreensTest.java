/*
 * Robolectric tests of the attendance, access-log and leave screens against the stub server.
 * open() starts the main activity, picks a drawer item and waits until the swipe layout stops
 * refreshing. Rows are then read by binding adapter views. scrollToEnd() drives paging, refresh()
 * imitates a pull, and pickDate() drives the date dialog. The c1002 test first registers a virtual
 * card and opens a door through Command 21 times, so that more than a page of new entries exists
 * before the pull.
 */
package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralenia.android.tasystem.activity.AccountCardsPreferenceFragment;
import com.dralenia.android.tasystem.activity.MainActivity;
import com.dralenia.android.tasystem.activity.component.BaseFragment;
import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest extends AppTestSupport {

    private MainActivity activity;
    private View content;

    private void open(int itemId) throws Exception {
        activity = openMain("c1001").get();
        content = activity.findViewById(R.id.main_content_layout);
        navigate(activity, itemId);
        // The refresh spinner going off is the only signal the test uses that the screen's load
        // has finished.
        waitFor(() -> !refreshLayout().isRefreshing());
    }

    private SwipeRefreshLayout refreshLayout() {
        return find(content, SwipeRefreshLayout.class);
    }

    private RecyclerView recycler() {
        return find(content, RecyclerView.class);
    }

    private List<String> row(int position) {
        return row(recycler(), position);
    }

    /** Scrolls to the last row, as a fling to the end of the list would. */
    private void scrollToEnd() throws Exception {
        RecyclerView recycler = recycler();
        int count = recycler.getAdapter().getItemCount();
        // A smooth scroll moves only as looper time passes. Fifty steps of 50 ms advance 2.5 s of
        // simulated time, bringing the list to its last row so that the next page can load.
        recycler.smoothScrollToPosition(count - 1);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The count changing shows that the older page has been appended. The trailing waitFor
        // with true idles the looper once more.
        waitFor(() -> recycler.getAdapter().getItemCount() != count);
        waitFor(() -> true);
    }

    /** Pulls to refresh: the swipe layout shows its spinner and calls the screen, its refresh listener. */
    private void refresh() throws Exception {
        // The spinner is set first because the wait below looks for it to turn off; without this,
        // the wait would return at once.
        refreshLayout().setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_layout)).onRefresh();
        waitFor(() -> !refreshLayout().isRefreshing());
    }

    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        return calendar.getTime();
    }

    private void pickDate(Button dateButton, Date date) {
        dateButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        // A null date presses the neutral button, which the test then expects to reset the search
        // to today. Otherwise the chosen date is set and confirmed.
        dialog.getButton(date == null ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attendanceListsThirtyDaysPagesOlderAndEndsAtThePickedDay() throws Exception {
        open(R.id.nav_attendance);
        assertEquals(31, recycler().getAdapter().getItemCount());
        List<String> today = row(0);
        assertEquals(DateTimeUtil.getYearMonthString(new Date()), today.get(0));
        assertTrue(today.contains("Late: 30 minutes"));
        assertTrue(row(1).contains("Visited client office"));

        scrollToEnd();
        // The scroll to the end adds one more page of 30 rows, taking 31 to 61.
        assertEquals(61, recycler().getAdapter().getItemCount());

        refresh();
        // A pull refresh keeps the pages already loaded, so the count stays at 61.
        assertEquals(61, recycler().getAdapter().getItemCount());

        Button dateButton = activity.findViewById(R.id.appBarAttendanceSearchDateButton);
        pickDate(dateButton, daysAgo(5));
        waitFor(() -> !refreshLayout().isRefreshing());
        // The picked day becomes the first row, and the date button shows the same formatted date.
        assertTrue(row(0).contains(DateTimeUtil.getDateStringWithDOW(activity, daysAgo(5), false)));
        assertEquals(DateTimeUtil.getDateStringWithDOW(activity, daysAgo(5), false), dateButton.getText().toString());

        pickDate(dateButton, null);
        waitFor(() -> !refreshLayout().isRefreshing());
        assertEquals(activity.getString(R.string.today), dateButton.getText().toString());
        assertTrue(row(0).contains(activity.getString(R.string.today)));
    }

    @Test
    public void accessLogPagesOlderAndFiltersByLocationAndDevice() throws Exception {
        open(R.id.nav_accesslog);
        assertEquals(21, recycler().getAdapter().getItemCount());
        List<String> first = row(0);
        assertEquals(List.of("Today", "9:30 AM", "Front Door", "Head Office", "Staff card"), first);

        scrollToEnd();
        // The second page adds the remaining 9 entries, taking 21 to 30, and the pull keeps them
        // all.
        assertEquals(30, recycler().getAdapter().getItemCount());
        refresh();
        assertEquals(30, recycler().getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_accesslog_search);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Spinner locations = activity.findViewById(R.id.appBarAccesslogSearchLocationSpinner);
        Spinner devices = activity.findViewById(R.id.appBarAccesslogSearchDeviceSpinner);
        assertEquals(5, devices.getAdapter().getCount());
        // (the one-argument setSelection of Robolectric's spinner hands the listener no view)
        locations.setSelection(2, false);
        // Choosing a location reloads the device spinner, here from 5 entries to 3.
        waitFor(() -> {
            // Advancing simulated time inside the condition lets delayed tasks run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return devices.getAdapter().getCount() == 3;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        devices.setSelection(1, false);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return !refreshLayout().isRefreshing() && recycler().getAdapter().getItemCount() == 6;
        });
        // Each of the six filtered rows shows the chosen device.
        for (int i = 0; i < 6; i++) {
            assertTrue(row(i).contains("Backdoor outside"));
        }
    }

    @Test
    public void accessLogPullAfterMoreThanAPageOfNewEntriesSkipsNone() throws Exception {
        activity = openMain("c1002").get();
        content = activity.findViewById(R.id.main_content_layout);
        activity.onFragmentInteraction(BaseFragment.INTERACTION_GOTO_ACCOUNT_CARDS);
        shadowOf(Looper.getMainLooper()).idle();
        // A virtual card is registered first, because the door openings below are requested with
        // it.
        registerCard(activity, AccountTest.page(activity, AccountCardsPreferenceFragment.class), "Phone");
        navigate(activity, R.id.nav_accesslog);
        waitFor(() -> !refreshLayout().isRefreshing());
        assertEquals(2, recycler().getAdapter().getItemCount());

        // 21 door openings: one more than a page
        String card = Session.getInstance().getVirtualCardIdString();
        // A one-element array serves as the counter, because the anonymous listener can only
        // capture effectively final locals.
        int[] granted = {0};
        for (int i = 1; i <= 21; i++) {
            Command.getInstance(activity).requestVirtualCardDeviceAccess(card, "ta.0123456789ab", new Command.AccessDeviceListener() {
                @Override
                public void onSuccess() {
                    granted[0]++;
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                }
            });
            // Each opening waits for its own success before the next is sent, so the entries are
            // created one at a time. The 2 ms sleep keeps consecutive requests at least that far
            // apart.
            int expected = i;
            waitFor(() -> granted[0] == expected);
            Thread.sleep(2);
        }
        refresh();
        // After the pull, the first page holds 21 rows: the 21 openings, which are more than a
        // page. Scrolling then adds the 2 older entries, for 23 in all. The last of them, a
        // staff-card entry, shows that none were skipped between pages.
        assertEquals(21, recycler().getAdapter().getItemCount());
        scrollToEnd();
        assertEquals(23, recycler().getAdapter().getItemCount());
        assertTrue(row(22).contains("Staff card"));
    }

    @Test
    public void leaveRecordsAndBalancesShowTheServersFigures() throws Exception {
        open(R.id.nav_leave_record);
        ListView list = find(content, ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        View annual = list.getAdapter().getView(0, null, list);
        assertTrue(texts(annual).containsAll(List.of("0.5 day", "Annual Leave")));
        // Compares the resource id the drawable was created from, which ties each leave type to
        // its icon.
        assertEquals(R.drawable.ic_flight_takeoff_black_24dp,
                shadowOf(find(annual, ImageView.class).getDrawable()).getCreatedFromResId());
        View sick = list.getAdapter().getView(1, null, list);
        assertTrue(texts(sick).containsAll(List.of("1 day", DateTimeUtil.getDateString(activity, daysAgo(4)), "Sick Leave")));
        assertEquals(R.drawable.ic_hotel_black_24dp,
                shadowOf(find(sick, ImageView.class).getDrawable()).getCreatedFromResId());

        navigate(activity, R.id.nav_leave_balance);
        waitFor(() -> !refreshLayout().isRefreshing());
        list = find(content, ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        List<String> balance = texts(list.getAdapter().getView(0, null, list));
        assertTrue(balance.toString(), balance.containsAll(List.of(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),
                "Balance: 15.5, Taken: 0.5")));

        // With the server stopped, the pull must show the network-error snackbar and leave the one
        // loaded balance row in place.
        server.stop();
        refresh();
        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.snackbar_network_error), snackbarText(activity));
        assertEquals(1, list.getAdapter().getCount());
    }
}
