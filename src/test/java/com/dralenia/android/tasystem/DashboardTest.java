/*
 * Robolectric tests of the home dashboard for customer c1001 against the stub server. One test
 * reads the four summary cards from the grid's adapter and taps the card at position 1 to reach
 * the account screen. The other reads the bar chart's seven entries and colours, then taps the
 * rightmost bar and checks its marker texts. Both tests wait for content that loads from server
 * replies before searching for it with find.
 */
package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dralenia.android.tasystem.activity.MainActivity;
import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestSupport {

    private static List<String> card(GridView grid, int position) {
        // Asks the adapter for a new view for the position, so the texts come from a fresh binding
        // rather than from the grid's laid-out children.
        return texts(grid.getAdapter().getView(position, null, grid));
    }

    @Test
    public void homeCardsShowTheServersFiguresAndOpenTheirScreens() throws Exception {
        MainActivity activity = openMain("c1001").get();
        View content = activity.findViewById(R.id.main_content_layout);
        // The holding-cards label appearing among the visible texts shows that the cards have been
        // bound.
        waitFor(() -> texts(content).contains(activity.getString(R.string.dashboard_cards_holding)));
        GridView grid = find(content, GridView.class);
        assertEquals(4, grid.getAdapter().getCount());
        // today in 09:30 against a 09:00 start; 14 + 2 days less half a day of annual leave today
        assertTrue(card(grid, 0).contains("9:30 AM"));
        // Numbers and units sit in separate text views, so the unit is matched with its leading
        // space, as in " card".
        assertTrue(card(grid, 1).containsAll(List.of("1", " card")));
        assertTrue(card(grid, 2).containsAll(List.of("15.5", " days")));
        assertTrue(card(grid, 3).containsAll(List.of("30", " minutes", activity.getString(R.string.dashboard_late_this_month))));

        grid.getAdapter().getView(1, null, grid).performClick();
        // A condition that is always true makes waitFor idle the main looper once, running the
        // navigation that the click posted.
        waitFor(() -> true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appBarAccountTabLayout).getVisibility());
        assertEquals(activity.getString(R.string.title_account), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void graphShowsSevenDaysAndTheTappedDaysMarker() throws Exception {
        MainActivity activity = openMain("c1001").get();
        View content = activity.findViewById(R.id.main_content_layout);
        waitFor(() -> {
            BarChart chart = find(content, BarChart.class);
            return chart != null && chart.getVisibility() == View.VISIBLE;
        });
        BarChart chart = find(content, BarChart.class);
        // Gets the chart's bar data through its data field by reflection.
        Field field = BarChart.class.getDeclaredField("data");
        field.setAccessible(true);
        BarDataSet bars = ((BarData) field.get(chart)).getDataSet();
        assertEquals(7, bars.getEntries().size());
        int normal = activity.getResources().getColor(R.color.colorDashboardChartBarNormal);
        // oldest first: day -3 left at 17:00 (short), day -1 was a full day, today is always normal
        assertNotEquals(normal, bars.getColor(3));
        // Entries run oldest first with today at index 6, so index 5 is day -1 and index 3 is day
        // -3.
        assertEquals(normal, bars.getColor(5));
        assertEquals(normal, bars.getColor(6));
        assertEquals(9.25f, bars.getEntries().get(5).getVal(), 0.01f);

        float density = activity.getResources().getDisplayMetrics().density;
        // x is the chart width less 8 dp in pixels, less 2 more pixels, at half height. For
        // example, at density 1.0 and width 320 px, x = 310, which the assertions below show lands
        // on today's bar.
        tap(chart, chart.getWidth() - 8 * density - 2, chart.getHeight() / 2f);
        View marker = chart.getMarkerView();
        assertEquals(DateTimeUtil.getMonthDayString(activity, new Date()), text(marker, R.id.appBarDashboardChartMarkerTitle));
        assertEquals("0 minutes", text(marker, R.id.appBarDashboardChartMarkerWorkingValueTextView));
        assertEquals("9:30 AM", text(marker, R.id.appBarDashboardChartMarkerDutyValueFromTextView));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void tap(View view, float x, float y) {
        // Down and up share a position and are 50 ms apart, forming a single tap at that point.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
