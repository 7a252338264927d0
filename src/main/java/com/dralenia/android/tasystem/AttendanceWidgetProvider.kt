/*
 * Draws an attendance home-screen widget from values saved in SharedPreferences and refreshes it
 * about once a minute. Each onUpdate builds the views for every given widget ID through
 * AttendanceViewBuilder, then sets a one-shot alarm that broadcasts ACTION_APPWIDGET_UPDATE back
 * to this provider, which runs onUpdate again and sets the next alarm. Deleting a widget
 * reschedules with the remaining IDs, and no new alarm is set once none remain.
 */
package com.dralenia.android.tasystem

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import java.time.Duration
import java.time.ZonedDateTime

import widget.WidgetProvider

/**
 * 出缺勤widget
 */
class AttendanceWidgetProvider : WidgetProvider() {
    companion object {
        /**
         * Delay before the next alarm-driven refresh; an update at 10:00:30 arms the next one for
         * 10:01:30.
         */
        private val updateInterval = Duration.ofMinutes(1)
    }

    /**
     * 取得widget ID清單
     */
    private fun getWidgetIds(context: Context): IntArray {
        val appwidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, AttendanceWidgetProvider::class.java)
        // Every placed instance of this provider, or an empty array when none is placed, which is
        // what scheduleUpdate checks.
        return appwidgetManager.getAppWidgetIds(componentName)
    }

    /**
     * 取得AlarmManager
     */
    private fun getAlarmManager(context: Context): AlarmManager {
        return context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    /**
     * 建立更新Intent
     */
    private fun createUpdateIntent(context: Context): PendingIntent {
        // The IDs are read now, so the broadcast carries the instances that exist when the alarm
        // is set.
        val ids = getWidgetIds(context)
        val intent = Intent(context, AttendanceWidgetProvider::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        // The fixed request code with FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so a
        // newly armed alarm supersedes an earlier one.
        return PendingIntent.getBroadcast(
            context,
            AttendanceWidgetProvider::class.java.name.hashCode(),
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * 更新Widget
     */
    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        widgetData: SharedPreferences
    ) {
        val isLoggedIn = widgetData.getBoolean("isLoggedIn", false)
        val holidayTitle = widgetData.getString("holidayTitle", null)
        val todayTitle = widgetData.getString("todayTitle", null)
        val inAndOutTime = widgetData.getString("inAndOutTime", null)
        // The weekday values fall back to an empty string, while the other strings reach the
        // builder as possibly null.
        val weekday = widgetData.getString("weekday", null) ?: ""
        val abbrWeekday = widgetData.getString("abbrWeekday", null) ?: ""
        val checkoutMessage = widgetData.getString("checkoutMessage", null)
        val updatedAt = widgetData.getString("updatedAt", null)
        // Gives the builder the widget's current size options.
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)

        appWidgetManager.updateAppWidget(appWidgetId, AttendanceViewBuilder.build(
            context,
            options,
            isLoggedIn,
            holidayTitle,
            weekday,
            abbrWeekday,
            inAndOutTime,
            todayTitle,
            checkoutMessage,
            updatedAt
        ))
    }

    /**
     * 排程更新
     */
    private fun scheduleUpdate(context: Context) {
        if (getWidgetIds(context).isNotEmpty()) {
            val nextTrigger = ZonedDateTime.now().plus(updateInterval)
            val intent = createUpdateIntent(context)
            val alarmManager = getAlarmManager(context)
            // set is inexact on newer Android versions, so the refresh may come later than one
            // minute; RTC_WAKEUP also wakes the device.
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                nextTrigger.toInstant().toEpochMilli(),
                intent
            )
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(
                context,
                appWidgetManager,
                appWidgetId,
                widgetData
            )
        }

        // Runs after every widget has been drawn.
        scheduleUpdate(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Runs after removal, re-arming with the updated ID list, or doing nothing if no widgets
        // remain.
        scheduleUpdate(context)
    }
}
