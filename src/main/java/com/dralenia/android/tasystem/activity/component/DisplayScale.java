/*
 * Converts sp and dp sizes to whole pixels. The display metrics come from the first Activity
 * passed in and are cached in a static field, then reused on every later call whatever context is
 * given. The first call must pass an Activity, because the context is cast to one.
 */
package com.dralenia.android.tasystem.activity.component;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DisplayScale {
    private static DisplayMetrics metrics = null;

    private static DisplayMetrics getDisplayMetrics(Context context) {
        if (metrics == null) {
            Activity activity = (Activity) context;
            metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        return metrics;
    }

    public static int sp2px(Context context, float sp) {
        // The int cast truncates: 1.5 dp at density 1.5 is 2.25 px and yields 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics(context));
    }

    public static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }
}
