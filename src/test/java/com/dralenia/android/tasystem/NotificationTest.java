/*
 * Robolectric tests for the attendance notification. They cover the settings switches that start
 * and stop NotificationService, the service's foreground notification and its update action,
 * restarting on boot and on screen-on, the scheduling delay, and how NotificationAttendanceBuilder
 * turns each attendance state into a title, text, colour and actions. Settings go through the
 * SavedSettings singleton. The service tests read the notification posted under id 1 from the
 * shadow NotificationManager.
 */
package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.dralenia.android.tasystem.activity.MainActivity;
import com.dralenia.android.tasystem.activity.MainBroadcastReceiver;
import com.dralenia.android.tasystem.activity.NotificationAttendanceBuilder;
import com.dralenia.android.tasystem.activity.NotificationService;
import com.dralenia.android.tasystem.activity.SavedSettings;
import com.dralenia.android.tasystem.communication.AttendanceRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the notification posted under id 1; the destroy check at the end of the service test
     * expects that same id to be cleared.
     */
    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void settingsSwitchStartsAndStopsTheServiceOnceUnlocked() throws Exception {
        MainActivity activity = openMain("c1001").get();
        navigate(activity, R.id.nav_settings);
        ListView list = find(activity.findViewById(R.id.main_content_layout), ListView.class);
        // While notifications are locked the settings list has 3 entries. After unlocking it has
        // 8, with the show switch at position 1 and the auto-update switch at position 4.
        assertEquals(3, list.getAdapter().getCount());

        SavedSettings.getInstance(app).saveNotificationUnlocked(true);
        // Navigating away and back rebuilds the settings screen, so the list picks up the unlocked
        // state.
        navigate(activity, R.id.nav_dashboard);
        navigate(activity, R.id.nav_settings);
        list = find(activity.findViewById(R.id.main_content_layout), ListView.class);
        assertEquals(8, list.getAdapter().getCount());
        CompoundButton show = find(list.getAdapter().getView(1, null, list), CompoundButton.class);
        // Drains every service start queued during launch, so the next start seen comes from the
        // switch alone.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the starts of the launch
        }
        // Checking the switch saves enabled and starts the service; unchecking it stops the
        // service.
        show.setChecked(true);
        assertTrue(SavedSettings.getInstance(app).notification.enabled);
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        show.setChecked(false);
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        find(list.getAdapter().getView(4, null, list), CompoundButton.class).setChecked(true);
        assertTrue(SavedSettings.getInstance(app).notification.autoUpdateEnabled);
    }

    @Test
    public void serviceShowsTodaysAttendanceAndReloadsOnItsActionAndOnScreenOn() throws Exception {
        saveCustomer("c1001");
        SavedSettings settings = SavedSettings.getInstance(app);
        settings.saveNotificationUnlocked(true);
        settings.saveNotificationEnabled(true);
        settings.saveNotificationAutoUpdateEnabled(true);
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class,
                new Intent(app, NotificationService.class).setAction(NotificationService.INTENT_START)).create();
        assertEquals(app.getString(R.string.notification_title_loading), title(shadowOf(controller.get()).getLastForegroundNotification()));
        // today's only access was 09:30: still checked in
        waitFor(() -> text(shown()).startsWith(app.getString(R.string.notification_content_checked_in_hours)));

        Notification.Action update = shown().actions[0];
        assertEquals(app.getString(R.string.notification_action_update), String.valueOf(update.title));
        // The saved intent behind the first action must target the service with the update action.
        // The same intent is later sent back to it to force a reload.
        Intent action = shadowOf(update.actionIntent).getSavedIntent();
        assertEquals(NotificationService.class.getName(), action.getComponent().getClassName());
        assertEquals(NotificationService.INTENT_UPDATE, action.getAction());

        // With the server stopped, the reload fails, so the title switches to the network error
        // and the action becomes retry.
        server.stop();
        controller.withIntent(action).startCommand(0, 1);
        waitFor(() -> title(shown()).equals(app.getString(R.string.notification_title_network_error)));
        assertEquals(app.getString(R.string.notification_action_retry), String.valueOf(shown().actions[0].title));

        while (shadowOf(app).getNextStartedService() != null) {
            // drop the earlier starts
        }
        // With auto update enabled, a screen-on broadcast must start the service with the update
        // action. The drain before it keeps only this start.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> true);
        assertEquals(NotificationService.INTENT_UPDATE, shadowOf(app).getNextStartedService().getAction());

        controller.destroy();
        // Destroying the service must remove the notification it posted under id 1.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenEnabled() {
        new MainBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        // Both unlocked and enabled are set before the second boot. Nothing is started on the
        // first boot, while both are still unset.
        SavedSettings.getInstance(app).saveNotificationUnlocked(true);
        SavedSettings.getInstance(app).saveNotificationEnabled(true);
        new MainBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void beforeTheWindowOpensTheNextUpdateIsTheSameDay() throws Exception {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        // The delay method is private, so it is reached through reflection and called on the
        // created service.
        Method delay = NotificationService.class.getDeclaredMethod("getNextScheduleDelay", Date.class, boolean.class);
        delay.setAccessible(true);
        // Tuesday 06:00; the window opens at 08:00
        Date tuesday = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2026-12-15 06:00");
        // From 06:00 to 08:00 is 2 × 3,600,000 = 7,200,000 ms, and the expected delay is exactly
        // one millisecond more. The date is parsed in the default time zone.
        assertEquals(2 * 3600_000L + 1, delay.invoke(controller.get(), tuesday, false));
        controller.destroy();
    }

    /**
     * Builds one AttendanceRecord for today's date from the server's JSON shape, with a UTC zone
     * and inOutElapsedSecond equal to workingSecond. Null in and out times and a null holiday
     * become JSON null. A non-null leave adds one whole-day leave with that title.
     */
    private static AttendanceRecord record(String in, String out, int working, int remain, String holiday, String leave)
            throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JSONObject json = new JSONObject().put("date", today).put("inTime", in == null ? JSONObject.NULL : in)
                .put("outTime", out == null ? JSONObject.NULL : out).put("dateTimeZoneId", "UTC")
                .put("workingSecond", working).put("inOutElapsedSecond", working)
                .put("insufficientWorkingSecond", remain).put("lateSecond", 0).put("remarks", new JSONArray())
                .put("holiday", holiday == null ? JSONObject.NULL : holiday).put("inTimeRemark", JSONObject.NULL)
                .put("outTimeRemark", JSONObject.NULL).put("leaves", new JSONArray());
        if (leave != null) {
            json.getJSONArray("leaves").put(new JSONObject().put("isWholeDayLeave", true).put("startTime", "09:00")
                    .put("endTime", "18:00").put("type", "ANNUAL_LEAVE").put("title", leave));
        }
        return AttendanceRecord.createArrayList(new JSONArray().put(json)).get(0);
    }

    @Test
    public void notificationStatesFollowTheRecord() throws Exception {
        NotificationAttendanceBuilder builder = new NotificationAttendanceBuilder(app, 1, 2);
        int normal = app.getResources().getColor(R.color.colorNotificationNormal);

        // The no-login state has no actions, while the no-record state offers the update action.
        Notification noLogin = builder.build(true, false, false);
        assertEquals(app.getString(R.string.notification_title_no_login), title(noLogin));
        assertNull(noLogin.actions);

        Notification noRecord = builder.build(true, null);
        assertEquals(app.getString(R.string.notification_title_no_record), title(noRecord));
        assertEquals(app.getString(R.string.notification_action_update), String.valueOf(noRecord.actions[0].title));

        // The status value 3 maps to the forbidden title and 2 to the network error title,
        // regardless of the message text passed.
        assertEquals(app.getString(R.string.notification_title_forbidden), title(builder.build(true, 3, "Access Forbidden")));
        assertEquals(app.getString(R.string.notification_title_network_error), title(builder.build(true, 2, "Server Unreachable")));

        // A holiday or a whole-day leave puts its own title into the notification text.
        assertEquals("Company Day", text(builder.build(true, record(null, null, 0, 0, "Company Day", null))));
        assertEquals("Annual", text(builder.build(true, record(null, null, 0, 0, null, "Annual"))));

        // an out time in the future keeps the estimate at the server's figures
        Notification toLeave = builder.build(true, record("00:00", "23:59", 3600, 7200, null, null));
        // The remaining 7,200 seconds show as 2 hours after the to-leave prefix, with the normal
        // colour.
        assertTrue(title(toLeave), title(toLeave).startsWith(app.getString(R.string.notification_title_to_leave_in) + " 2 hours"));
        assertEquals(normal, toLeave.color);

        // In 00:00, out 00:00 and 1 second short. The check runs only when more than 60,000 ms
        // have passed since UTC midnight, because the record is in the UTC zone.
        Notification ready = builder.build(true, record("00:00", "00:00", 0, 1, null, null));
        if (System.currentTimeMillis() % 86_400_000L > 60_000) {
            assertEquals(app.getString(R.string.notification_title_ready_to_check_out), title(ready));
            assertEquals(app.getResources().getColor(R.color.colorNotificationNotify), ready.color);
        }

        // 32,400 working seconds is 9 hours 0 minutes. With nothing missing, the record counts as
        // checked out and gets the success colour.
        Notification checkedOut = builder.build(true, record("09:00", "18:00", 32400, 0, null, null));
        assertTrue(title(checkedOut).startsWith(app.getString(R.string.notification_title_checked_out)));
        assertEquals(app.getString(R.string.notification_content_work_hours) + " 9 hours 0 minutes", text(checkedOut));
        assertEquals(app.getResources().getColor(R.color.colorNotificationSuccess), checkedOut.color);
    }
}
