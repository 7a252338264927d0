/*
 * Keeps one foreground notification, id 1, in step with today's attendance for the session's
 * customer. The static start and update helpers send intents only when notifications are enabled
 * in SavedSettings. onCreate shows a loading notification and loads at once; later loads come from
 * INTENT_UPDATE, from screen-on events when auto update is on, and from the handler timer. Each
 * load calls Command.getAttendance, posts the outcome through NotificationAttendanceBuilder and,
 * on success only, starts the timer. The timer re-renders every minute inside the daily window.
 * isUpdating and lastAttendanceRecord are shared between the load callbacks and that timer.
 */
package com.dralenia.android.tasystem.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.communication.AttendanceRecord;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NotificationService extends Service {
    public final static String INTENT_START = "com.dralenia.android.tasystem.START_NOTIFICATION_SERVICE";
    public final static String INTENT_UPDATE = "com.dralenia.android.tasystem.UPDATE_NOTIFICATION";
    /**
     * Request codes for the two PendingIntents made by NotificationAttendanceBuilder.
     */
    public final static int REQ_CODE_OPEN_APP = 1;
    public final static int REQ_CODE_ACTION = 2;
    /**
     * Tag given to each attendance request and to the cancel in onDestroy.
     */
    private final String COMMAND_TAG = "NotificationAttendance";

    private SavedSettings savedSettings;
    private Session session;
    private Command command;
    private BroadcastReceiver screenOnBroadcastReceiver;
    private NotificationManager notificationManager;
    private NotificationAttendanceBuilder notificationAttendanceBuilder = null;
    private Handler handler;
    /**
     * Record from the last successful load, or null. The timer reuses it between loads and drops
     * it once its date is no longer today.
     */
    private AttendanceRecord lastAttendanceRecord = null;
    private int notifyId;
    /**
     * True while a request is out. loadAttendance returns early during that time, so requests
     * never overlap.
     */
    private boolean isUpdating;

    public NotificationService() {
    }

    public static void start(Context context) {
        start(context, INTENT_START);
    }

    public static void update(Context context) {
        start(context, INTENT_UPDATE);
    }

    public static void restart(Context context) {
        stop(context);
        start(context, INTENT_START);
    }

    private static void start(Context context, String action) {
        SavedSettings savedSettings = SavedSettings.getInstance(context);
        // When notifications are disabled no intent is sent, so a service that is not running is
        // never created.
        if (savedSettings.notification.enabled) {
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction(action);
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        savedSettings = SavedSettings.getInstance(context);
        session = Session.getInstance(savedSettings.customerId);
        command = Command.getInstance(context);
        handler = new Handler();
        notifyId = 1;
        // The screen-on broadcast is only delivered to receivers registered in code, so it is
        // registered here and removed in onDestroy.
        screenOnBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The setting is read on each broadcast, so changing it takes effect without
                // restarting the service.
                if (savedSettings.notification.autoUpdateEnabled)
                    update(context);
            }
        };
        registerReceiver(screenOnBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        notificationAttendanceBuilder = new NotificationAttendanceBuilder(context, REQ_CODE_OPEN_APP, REQ_CODE_ACTION);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Earlier versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel attendanceChannel = new NotificationChannel(
                    NotificationAttendanceBuilder.CHANNEL_ID,
                    NotificationAttendanceBuilder.CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(attendanceChannel);
        }
        // Shows the loading state at once, as logged in when the session holds a customer id. This
        // also leaves a builder for the first load's buildLastNotification to reuse.
        startForeground(notifyId, notificationAttendanceBuilder.build(canShowNotification(new Date()), session.getCustomerId() != null, true));
        loadAttendance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so a missing intent
        // is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.equals(NotificationService.INTENT_UPDATE)) {
            loadAttendance();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver, the tagged request and the timer are all released before
        // stopForeground(true) removes the notification.
        unregisterReceiver(screenOnBroadcastReceiver);
        command.cancel(COMMAND_TAG);
        setScheduleUpdate(false, false);
        stopForeground(true);
        super.onDestroy();
    }

    private void loadAttendance() {
        if (isUpdating) {
            return;
        }
        // Stops the timer while loading. Only onSuccess restarts it, so after a failure, updates
        // wait for an update intent or a screen-on event.
        setScheduleUpdate(false, false);
        boolean canShow = canShowNotification(new Date());
        String customerId = session.getCustomerId();
        if (customerId == null) {
            // Without a customer id, the not-logged-in notification is shown and nothing is
            // scheduled.
            notificationManager.notify(notifyId, notificationAttendanceBuilder.build(canShow, false, false));
        }
        else {
            // While the request is out, the previous notification is re-posted at MIN priority
            // with its time hidden.
            notificationManager.notify(notifyId, notificationAttendanceBuilder.buildLastNotification(false));
            isUpdating = true;
            Date now = new Date();
            command.getAttendance(COMMAND_TAG, customerId, now, now, new Command.AttendanceListener() {
                @Override
                public void onSuccess(ArrayList<AttendanceRecord> records) {
                    AttendanceRecord record = null;
                    // Only exactly one record counts. Zero or several records leave record null,
                    // which shows the no-record prompt.
                    if (records.size() == 1) {
                        record = records.get(0);
                    }
                    boolean canShow = canShowNotification(new Date());
                    notificationManager.notify(notifyId, notificationAttendanceBuilder.build(canShow, record));
                    lastAttendanceRecord = record;
                    // canShow picks the timer's first delay: one minute inside the window,
                    // otherwise the time to the next window start.
                    setScheduleUpdate(true, canShow);
                    isUpdating = false;
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    boolean canShow = canShowNotification(new Date());
                    notificationManager.notify(notifyId, notificationAttendanceBuilder.build(canShow, errorCode, errorMessage));
                    // Passing false clears any pending timer. lastAttendanceRecord keeps its
                    // previous value.
                    setScheduleUpdate(false, canShow);
                    isUpdating = false;
                }
            });
        }
    }

    /**
     * Builds today's start and end instants from the saved seconds, truncated to whole minutes,
     * and requires the date to fall strictly between them on Monday to Friday. For example,
     * startSec 30600 and endSec 63000 give 08:30 and 17:30, so 08:30:00.000 is outside and
     * 08:30:00.001 is inside. An end at or before the start leaves no time inside.
     */
    private boolean canShowNotification(Date date) {
        int startSec = savedSettings.notification.dailyStartSec;
        int endSec = savedSettings.notification.dailyEndSec;
        Calendar current = Calendar.getInstance();
        current.setTime(date);
        Calendar startTime = (Calendar)current.clone();
        startTime.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH), getHour(startSec), getMinute(startSec), 0);
        startTime.set(Calendar.MILLISECOND, 0);
        // Cloned from startTime, so its milliseconds are already zero.
        Calendar endTime = (Calendar)startTime.clone();
        endTime.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH), getHour(endSec), getMinute(endSec), 0);

        final int dayOfWeek = current.get(Calendar.DAY_OF_WEEK);
        boolean isWeekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
        boolean isInTimeRange = current.after(startTime) && current.before(endTime);
        return !isWeekend && isInTimeRange;
    }

    /**
     * Returns one minute while shown, or when the moment one minute from now will be inside the
     * window. Otherwise it returns the time until the next qualifying window start.
     */
    private long getNextScheduleDelay(Date now, boolean isShowing) {
        if (isShowing)
            return DateUtils.MINUTE_IN_MILLIS;

        Date next = new Date(now.getTime() + DateUtils.MINUTE_IN_MILLIS);
        if (canShowNotification(next))
            return DateUtils.MINUTE_IN_MILLIS;

        // Calculate the next day
        int startSec = savedSettings.notification.dailyStartSec;
        Calendar current = Calendar.getInstance();
        current.setTime(next);
        current.set(Calendar.HOUR_OF_DAY, getHour(startSec));
        current.set(Calendar.MINUTE, getMinute(startSec));
        current.set(Calendar.SECOND, 0);
        // One millisecond past the start, so the candidate passes canShowNotification's strict
        // after() test.
        current.set(Calendar.MILLISECOND, 1);
        // Looks from today's start, if still ahead, to 6 days ahead. If no day qualifies, the
        // delay ends 7 days out.
        for (int i = 0; i < 7; i++) {
            // Example with a window of 08:00 to 20:00. On Friday at 20:30, next is 20:31. Friday
            // 08:00:00.001 is not after it, and Saturday and Sunday fail the weekday test. Monday
            // 08:00:00.001 is chosen, giving a delay of 59.5 hours plus 1 ms.
            if (current.getTime().after(next) && canShowNotification(current.getTime()))
                break;
            current.add(Calendar.DATE, 1);
        }
        return current.getTimeInMillis() - now.getTime();
    }

    private void setScheduleUpdate(boolean enabled, final boolean isShowing) {
        if (enabled) {
            // Clearing every pending callback before posting keeps at most one timer on the
            // handler.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean canShow = canShowNotification(new Date());
                    // Validate the attendance record date
                    boolean isDateChange = lastAttendanceRecord != null
                            && !DateTimeUtil.isDayEquals(lastAttendanceRecord.date, new Date(), TimeZone.getDefault());
                    if (isDateChange) {
                        lastAttendanceRecord = null;
                    }
                    // With no current record, the runnable reloads, but only inside the window and
                    // with auto update on. loadAttendance then stops this timer and starts a new
                    // one on success.
                    if (lastAttendanceRecord == null && canShow && savedSettings.notification.autoUpdateEnabled) {
                        loadAttendance();
                    }
                    else {
                        // Otherwise it rebuilds from the kept record, which refreshes the
                        // elapsed-time figures, and then posts itself again.
                        notificationManager.notify(notifyId, notificationAttendanceBuilder.build(canShow, lastAttendanceRecord));
                        handler.postDelayed(this, getNextScheduleDelay(new Date(), canShow));
                    }
                }
            }, getNextScheduleDelay(new Date(), isShowing));
        }
        else {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    private static int getHour(int timeInSecond) {
        // Converts seconds since midnight to an hour; for example, 30600 gives 8. Values of 86400
        // or more give hours of 24 or more.
        return timeInSecond / 3600;
    }

    private static int getMinute(int timeInSecond) {
        // Gives the minute within the hour: 30600 % 3600 = 1800, and 1800 / 60 = 30. Leftover
        // seconds are dropped.
        return timeInSecond % 3600 / 60;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null allows no binding, so the service is driven only by start intents.
        return null;
    }
}
