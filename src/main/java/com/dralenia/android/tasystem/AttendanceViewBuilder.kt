/*
 * Builds the RemoteViews for the attendance widget from strings that are already formatted. The
 * login prompt shows only when logged out. Each text view goes through setText, so a logged-out
 * widget hides every text, and a logged-in one hides any field whose text is null or empty.
 */
package com.dralenia.android.tasystem

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

/**
 * 出缺勤widget畫面
 */
object AttendanceViewBuilder {
    /**
     * A widget narrower than this (in dp) shows the short weekday.
     */
    private const val narrowWidthDp = 180

    fun build(
        context: Context,
        options: Bundle,
        isLoggedIn: Boolean,
        holidayTitle: String?,
        weekday: String,
        abbrWeekday: String,
        inAndOutTime: String?,
        todayTitle: String?,
        checkoutMessage: String?,
        updatedAt: String?
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_attendance)
        views.setViewVisibility(R.id.widgetLoginTextView, if (isLoggedIn) View.GONE else View.VISIBLE)

        // An unknown width (0) counts as wide.
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        // The width comes from the host's options bundle, and a missing key reads as 0. Only 1 to
        // 179 counts as narrow: 150 dp is narrow, while 0 and 180 are not.
        val isNarrow = width in 1 until narrowWidthDp

        // When a holiday title is present, it takes precedence over today's title.
        setText(views, R.id.widgetTitleTextView, if (isLoggedIn) holidayTitle ?: todayTitle else null)
        setText(views, R.id.widgetWeekdayTextView, if (isLoggedIn) (if (isNarrow) abbrWeekday else weekday) else null)
        setText(views, R.id.widgetInAndOutTimeTextView, if (isLoggedIn) inAndOutTime else null)
        setText(views, R.id.widgetCheckoutMessageTextView, if (isLoggedIn) checkoutMessage else null)
        setText(views, R.id.widgetUpdatedAtTextView, if (isLoggedIn) updatedAt else null)
        return views
    }

    /**
     * 無內容時隱藏
     */
    private fun setText(views: RemoteViews, viewId: Int, text: String?) {
        // Empty text is hidden just like null, and GONE also frees the view's layout space.
        if (text.isNullOrEmpty()) {
            views.setViewVisibility(viewId, View.GONE)
        } else {
            views.setTextViewText(viewId, text)
            views.setViewVisibility(viewId, View.VISIBLE)
        }
    }
}
