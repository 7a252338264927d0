/*
 * Turns the current login, loading, error and attendance state into the attendance notification.
 * The nested Details.build picks an icon, color, title, text and optional action label from that
 * state. set() feeds those choices into a NotificationCompat.Builder on CHANNEL_ID, with a tap
 * that opens LoginActivity and an action that sends INTENT_UPDATE to NotificationService. The last
 * builder is kept in a field so that buildLastNotification can re-issue it with only its priority
 * and time display changed. The public build overloads are shorthands that fill in the logged-in,
 * updating and error arguments.
 */
package com.dralenia.android.tasystem.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.communication.AttendanceRecord;
import com.dralenia.android.tasystem.communication.Command;

import java.util.Date;

public class NotificationAttendanceBuilder {

    /**
     * Used for strings, colors and PendingIntents on every build.
     */
    private Context context;
    /**
     * Request codes handed to PendingIntent.getActivity and getService for the tap and action
     * intents.
     */
    private final int openAppRequestCode;
    private final int actionRequestCode;
    /**
     * Null until the first set() call. After that it holds the builder of the most recent
     * notification, which buildLastNotification reuses.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * NotificationService creates the channel under this id and name on Android O and later.
     */
    public final static String CHANNEL_ID = "channel_id_attendance";
    public final static String CHANNEL_NAME = "Attendance";

    /**
     * Holds the display choices for one notification. actionResId is a string resource for the
     * action label, or -1 for no action.
     */
    private static class Details {
        public int iconResId;
        public int colorResId;
        public String title;
        public String content;
        public String contentInfo;
        public Date when;
        public int actionResId;

        private Details(int iconResId, int colorResId, String title, String content, String contentInfo, Date when, int actionResId) {
            this.iconResId = iconResId;
            this.colorResId = colorResId;
            this.title = title;
            this.content = content;
            this.contentInfo = contentInfo;
            this.when = when;
            this.actionResId = actionResId;
        }

        /**
         * Checks the cases in a fixed order, so earlier ones win: not logged in, then updating,
         * then no record (split by errorCode), then a record lacking an in or out time, then a
         * complete record. The single Date taken at the start serves the weekday test and the
         * elapsed-time math, and it becomes the notification time.
         */
        public static Details build(Context context, boolean isLoggedIn, boolean isUpdating, AttendanceRecord record, int errorCode, String errorMessage) {
            Date when = new Date();
            String title, content;
            String contentInfo = null;
            int iconResId;
            int actionResId;
            int colorResId;

            if (!isLoggedIn) {
                iconResId = R.drawable.ic_dashboard_tag_64dp;
                colorResId = R.color.colorNotificationNormal;
                title = context.getString(R.string.notification_title_no_login);
                content = context.getString(R.string.notification_content_tap_to_login);
                // -1 tells set() to add no action button. The other branches use a string resource
                // id, which is always positive.
                actionResId = -1;
            }
            else if (isUpdating) {
                iconResId = R.drawable.ic_dashboard_tag_64dp;
                colorResId = R.color.colorNotificationNormal;
                title = context.getString(R.string.notification_title_loading);
                content = context.getString(R.string.notification_content_please_wait);
                actionResId = -1;
            }
            else if (record == null) {
                colorResId = R.color.colorNotificationNormal;
                // build(isAllowSound, record) always passes ERROR_NA, so a null record from that
                // overload lands here and offers an update instead of a retry.
                if (errorCode == Command.ERROR_NA) {
                    iconResId = R.drawable.ic_dashboard_tag_64dp;
                    title = context.getString(R.string.notification_title_no_record);
                    content = context.getString(R.string.notification_content_please_update);
                    actionResId = R.string.notification_action_update;
                }
                else {
                    iconResId = R.drawable.ic_dashboard_tag_64dp;
                    actionResId = R.string.notification_action_retry;
                    // ERROR_FORBIDDEN gets its own title. Every other code is shown as a network
                    // error, and both cases offer a retry action.
                    switch (errorCode) {
                        case Command.ERROR_FORBIDDEN:
                            title = context.getString(R.string.notification_title_forbidden);
                            content = context.getString(R.string.notification_content_try_again);
                            break;
                        default:
                            title = context.getString(R.string.notification_title_network_error);
                            content = context.getString(R.string.notification_content_check_network);
                            break;
                    }
                }
            }
            else if (record.inTime == null || record.outTime == null) {
                iconResId = R.drawable.ic_dashboard_leaf_64dp;
                colorResId = R.color.colorNotificationNormal;
                title = context.getString(R.string.notification_title_no_record);
                if (record.holiday != null)
                    content = record.holiday;
                else if (record.leave != null)
                    content = record.leave.title;
                else if (!DateTimeUtil.isWeekday(when))
                    content = context.getString(R.string.notification_content_weekends);
                else {
                    iconResId = R.drawable.ic_dashboard_time_64dp;
                    content = context.getString(R.string.notification_content_not_holiday);
                }
                actionResId = R.string.notification_action_update;
            }
            else {
                iconResId = R.drawable.ic_dashboard_leaf_64dp;
                // A positive remainSec is taken as still checked in. Both figures are advanced by
                // the seconds since outTime, so each rebuild from the same record shows fresh
                // numbers.
                if (record.remainSec > 0) {
                    // For example, remainSec 3600 with outTime 09:00 and now 09:20 gives 3600 -
                    // 1200 = 2400 remaining, and workingSec 7200 gives 7200 + 1200 = 8400 worked.
                    int remainSec = getEstimatedRemainSec(when, record.outTime, record.remainSec);
                    int workedSec = getCheckedInTimeSec(when, record.outTime, record.workingSec);
                    // Once the estimate reaches zero or below, the title switches to
                    // ready-to-check-out with the notify color.
                    if (remainSec > 0) {
                        // +59 to round up the seconds
                        title = context.getString(R.string.notification_title_to_leave_in) + " " + DateTimeUtil.getHoursMinutes(context, remainSec + 59);
                        colorResId = R.color.colorNotificationNormal;
                    }
                    else {
                        title = context.getString(R.string.notification_title_ready_to_check_out);
                        colorResId = R.color.colorNotificationNotify;
                    }
                    // Overrides the leaf icon set above, so only the checked-out case keeps the
                    // leaf.
                    iconResId = R.drawable.ic_dashboard_login_64dp;
                    content = context.getString(R.string.notification_content_checked_in_hours) + " " + DateTimeUtil.getHoursMinutes(context, workedSec);
                }
                else {
                    // With remainSec at zero or below, outTime and workingSec are shown as final,
                    // with no elapsed-time adjustment.
                    title = context.getString(R.string.notification_title_checked_out) + " " + DateTimeUtil.getTimeString(context, record.outTime);
                    content = context.getString(R.string.notification_content_work_hours) + " " + DateTimeUtil.getHoursMinutes(context, record.workingSec);
                    colorResId = R.color.colorNotificationSuccess;
                }
                // Shared by both record cases. outTime is the value shown as the last access time.
                contentInfo = context.getString(R.string.notification_info_last_accessed) + " " + DateTimeUtil.getTimeString(context, record.outTime);
                actionResId = R.string.notification_action_update;
            }

            return new Details(iconResId, colorResId, title, content, contentInfo, when, actionResId);
        }

        // Return in seconds
        private static int getEstimatedRemainSec(Date when, Date latestOutTime, int initialRemainSec) {
            // The elapsed time is clamped at zero, so an outTime in the future never adds time
            // back. Dividing by 1000 truncates to whole seconds.
            return initialRemainSec - (int) (Math.max(when.getTime() - latestOutTime.getTime(), 0) / 1000);
        }

        // Return in seconds
        private static int getCheckedInTimeSec(Date when, Date latestOutTime, int initialCheckedInSec) {
            // Uses the same elapsed-since-outTime term as the estimate above, added instead of
            // subtracted, so the two figures move in step.
            return initialCheckedInSec + (int) (Math.max(when.getTime() - latestOutTime.getTime(), 0) / 1000);
        }
    }

    /**
     * Stores only the context and codes. No notification exists until a build method runs.
     */
    public NotificationAttendanceBuilder(Context context, int openAppRequestCode, int actionRequestCode) {
        this.context = context;
        this.openAppRequestCode = openAppRequestCode;
        this.actionRequestCode = actionRequestCode;
    }

    /**
     * Makes a new builder on every call, so nothing from the previous notification, such as an
     * earlier action button, carries over.
     */
    private void set(boolean isAllowSound, boolean isLoggedIn, boolean isUpdating, AttendanceRecord record, int errorCode, String errorMessage) {
        Details details = Details.build(context, isLoggedIn, isUpdating, record, errorCode, errorMessage);

        // FLAG_IMMUTABLE exists only from Android M. Older versions fall back to FLAG_ONE_SHOT,
        // under which each PendingIntent can be sent once.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
        PendingIntent openAppIntent = PendingIntent.getActivity(context, openAppRequestCode, new Intent(context, LoginActivity.class), flag);

        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        notificationBuilder.setContentIntent(openAppIntent);
        // The action intent starts NotificationService with INTENT_UPDATE. Its onStartCommand
        // answers that action by reloading attendance.
        if (details.actionResId > 0) {
            PendingIntent actionIntent = PendingIntent.getService(context, actionRequestCode, new Intent(context, NotificationService.class).setAction(NotificationService.INTENT_UPDATE), flag);
            notificationBuilder.addAction(android.R.drawable.stat_notify_sync, context.getString(details.actionResId), actionIntent);
        }

        // The timestamp is shown only when logged in. The color resource is resolved again on each
        // build.
        notificationBuilder.setSmallIcon(details.iconResId)
                .setColor(context.getResources().getColor(details.colorResId))
                .setContentTitle(details.title)
                .setContentText(details.content)
                .setContentInfo(details.contentInfo)
                .setWhen(details.when.getTime())
                .setShowWhen(isLoggedIn);

        // isAllowSound only chooses between LOW and MIN priority. On Android O and later, the
        // channel's importance governs instead.
        notificationBuilder.setPriority(isAllowSound ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_MIN);
    }

    /**
     * Every public build path ends here, replacing notificationBuilder before building from it.
     */
    public Notification build(boolean isAllowSound, boolean isLoggedIn, boolean isUpdating, AttendanceRecord record, int errorCode, String errorMessage) {
        set(isAllowSound, isLoggedIn, isUpdating, record, errorCode, errorMessage);
        return notificationBuilder.build();
    }

    public Notification build(boolean isAllowSound, AttendanceRecord record) {
        // Logged in and not updating. A null record falls to the no-record update prompt because
        // errorCode is ERROR_NA.
        return build(isAllowSound, true, false, record, Command.ERROR_NA, null);
    }

    public Notification build(boolean isAllowSound, int errorCode, String errorMessage) {
        // Passes a null record with the given code. ERROR_FORBIDDEN gives the forbidden title,
        // ERROR_NA gives the no-record prompt, and any other code gives the network error.
        return build(isAllowSound, true, false, null, errorCode, errorMessage);
    }

    public Notification build(boolean isAllowSound, boolean isLoggedIn, boolean isUpdating) {
        // Meant for the login and loading states. With both flags set to logged in and not
        // updating, and no record, it yields the no-record prompt.
        return build(isAllowSound, isLoggedIn, isUpdating, null, Command.ERROR_NA, null);
    }

    /**
     * Re-issues the last notification without rebuilding Details, so its texts and times stay as
     * they were.
     */
    public Notification buildLastNotification(boolean isAllowSound) {
        // With no earlier build, this falls back to the loading notification.
        if (notificationBuilder == null) {
            set(false, true, true, null, Command.ERROR_NA, null);
        }
        // These changes stay on the stored builder until the next set() replaces it.
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setPriority(isAllowSound ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_MIN);
        return notificationBuilder.build();
    }
}
