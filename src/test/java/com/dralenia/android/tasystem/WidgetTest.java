/*
 * Robolectric tests for AttendanceWidgetProvider, which draws the widget from the
 * WidgetProvider.DATA_STORE shared preferences and keeps a wake-up alarm. Each test writes the
 * store directly, creates a widget on the shadow AppWidgetManager, and sends it an update
 * broadcast. The widget's visible texts and the scheduled alarm are then read back. Widget width
 * and the holiday title change which texts are shown.
 */
package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import widget.WidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private static String text(View widget, int id) {
        TextView view = widget.findViewById(id);
        // Hidden views count as null, so asserts can tell "not shown" apart from empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Delivers the update broadcast for one widget id through onReceive, as the system would.
     */
    private void update(int id) {
        new AttendanceWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    @Test
    public void rendersTheWidgetStoreAndKeepsAMinuteAlarm() {
        // Each key written here feeds one text view. isLoggedIn decides whether the login prompt
        // or the data is shown.
        app.getSharedPreferences(WidgetProvider.DATA_STORE, Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true).putString("todayTitle", "Working day").putString("weekday", "Thursday")
                .putString("abbrWeekday", "Thu").putString("inAndOutTime", "09:30 - 18:00")
                .putString("checkoutMessage", "Checked out").putString("updatedAt", "Updated 18:01").commit();
        int id = widgets.createWidget(AttendanceWidgetProvider.class, R.layout.widget_attendance);
        long before = System.currentTimeMillis();
        update(id);
        View widget = widgets.getViewFor(id);
        assertEquals(null, text(widget, R.id.widgetLoginTextView));
        assertEquals("Working day", text(widget, R.id.widgetTitleTextView));
        assertEquals("Thursday", text(widget, R.id.widgetWeekdayTextView));
        assertEquals("09:30 - 18:00", text(widget, R.id.widgetInAndOutTimeTextView));
        assertEquals("Checked out", text(widget, R.id.widgetCheckoutMessageTextView));
        assertEquals("Updated 18:01", text(widget, R.id.widgetUpdatedAtTextView));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm must be an RTC wake-up set about 60,000 ms after the update, within 5,000 ms
        // to allow for the time the update takes.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60_000) < 5_000);

        Bundle narrow = new Bundle();
        // A minimum width of 110 makes the widget narrow, so it switches to the abbreviated
        // weekday.
        narrow.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, narrow);
        // A holidayTitle takes the place of todayTitle in the title view.
        app.getSharedPreferences(WidgetProvider.DATA_STORE, Context.MODE_PRIVATE).edit()
                .putString("holidayTitle", "Company Day").commit();
        update(id);
        widget = widgets.getViewFor(id);
        assertEquals("Thu", text(widget, R.id.widgetWeekdayTextView));
        assertEquals("Company Day", text(widget, R.id.widgetTitleTextView));
    }

    @Test
    public void loggedOutShowsThePromptAndNoWidgetsSetNoAlarm() {
        // Deleting a widget when none exist must leave no alarm scheduled.
        new AttendanceWidgetProvider().onDeleted(app, new int[]{1});
        assertEquals(0, alarms.getScheduledAlarms().size());

        int id = widgets.createWidget(AttendanceWidgetProvider.class, R.layout.widget_attendance);
        // With nothing written to the store, the widget counts as logged out: it shows the login
        // prompt and hides the title and times.
        update(id);
        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.widget_login_prompt), text(widget, R.id.widgetLoginTextView));
        assertEquals(null, text(widget, R.id.widgetTitleTextView));
        assertEquals(null, text(widget, R.id.widgetInAndOutTimeTextView));
    }
}
