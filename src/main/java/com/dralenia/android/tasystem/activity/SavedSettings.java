/*
 * Holds the saved customer id and notification preferences as one process-wide instance, backed by
 * a private SharedPreferences file. Values are read into public fields when the instance is made.
 * The save methods change a field and then write every value back, and the clear methods remove
 * keys. Every preference key name comes from a string resource.
 */
package com.dralenia.android.tasystem.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralenia.android.tasystem.R;

public class SavedSettings {
    /**
     * Null when no customer has been saved, or after clearCredential.
     */
    public String customerId = null;
    public Notification notification = new Notification();
    private final Context context;
    private SharedPreferences sharedPref;
    private static SavedSettings ourInstance;

    /**
     * Later calls return the first instance, whatever context they pass.
     */
    public static SavedSettings getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new SavedSettings(context);
        }
        return ourInstance;
    }

    private SavedSettings(Context context){
        // Kept to resolve the key strings on every save and load.
        this.context = context;
        sharedPref = context.getSharedPreferences(
                context.getString(R.string.saved_preferences_name), Context.MODE_PRIVATE);
        load();
    }

    public void save() {
        // Writes all fields, not only the changed one. apply() writes to disk in the background
        // and reports no failure.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.saved_customer_id), customerId);
        editor.putBoolean(context.getString(R.string.saved_notification_unlocked), notification.unlocked);
        editor.putBoolean(context.getString(R.string.saved_notification_enabled), notification.enabled);
        editor.putInt(context.getString(R.string.saved_notification_daily_start_second), notification.dailyStartSec);
        editor.putInt(context.getString(R.string.saved_notification_daily_end_second), notification.dailyEndSec);
        editor.putBoolean(context.getString(R.string.saved_notification_show_on_weekends), notification.showOnWeekends);
        editor.putBoolean(context.getString(R.string.saved_notification_auto_update_enabled), notification.autoUpdateEnabled);
        editor.apply();
    }

    public void saveCustomerId(String id) {
        customerId = id;
        save();
    }

    public void saveNotificationUnlocked(boolean unlocked) {
        this.notification.unlocked = unlocked;
        // Locking also turns enabled off, so enabled is never true while unlocked is false.
        // Unlocking alone does not turn enabled on.
        this.notification.enabled = this.notification.enabled && this.notification.unlocked;
        save();
    }

    public void saveNotificationEnabled(boolean enabled) {
        this.notification.enabled = enabled;
        save();
    }

    public void saveNotificationAutoUpdateEnabled(boolean enabled) {
        this.notification.autoUpdateEnabled = enabled;
        save();
    }

    public void load() {
        customerId = sharedPref.getString(context.getString(R.string.saved_customer_id), null);
        notification.unlocked = sharedPref.getBoolean(context.getString(R.string.saved_notification_unlocked), false);
        // Applies the same rule on read: a stored enabled flag counts only when unlocked is true.
        notification.enabled = notification.unlocked && sharedPref.getBoolean(context.getString(R.string.saved_notification_enabled), false);
        // When a key is absent, these defaults (8:00 and 20:00 in seconds) replace the 6:00 and
        // 22:00 field initializers.
        notification.dailyStartSec = sharedPref.getInt(context.getString(R.string.saved_notification_daily_start_second), 8 * 3600);
        notification.dailyEndSec = sharedPref.getInt(context.getString(R.string.saved_notification_daily_end_second), 20 * 3600);
        notification.showOnWeekends = sharedPref.getBoolean(context.getString(R.string.saved_notification_show_on_weekends), false);
        notification.autoUpdateEnabled = sharedPref.getBoolean(context.getString(R.string.saved_notification_auto_update_enabled), false);
    }

    /**
     * Removes only the customer id and leaves the notification settings in place.
     */
    public void clearCredential() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(context.getString(R.string.saved_customer_id));
        editor.apply();
        customerId = null;
    }

    public void clearAll() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(context.getString(R.string.saved_customer_id));
        editor.remove(context.getString(R.string.saved_notification_unlocked));
        editor.remove(context.getString(R.string.saved_notification_enabled));
        editor.remove(context.getString(R.string.saved_notification_daily_start_second));
        editor.remove(context.getString(R.string.saved_notification_daily_end_second));
        editor.remove(context.getString(R.string.saved_notification_show_on_weekends));
        editor.remove(context.getString(R.string.saved_notification_auto_update_enabled));
        editor.apply();
        // Reloading after the removal resets every field to load's defaults.
        load();
    }

    /**
     * An inner class, so each instance belongs to a SavedSettings. Its initial values are
     * overwritten by load() in the constructor.
     */
    public class Notification {
        public boolean unlocked = false;
        public boolean enabled = false;
        public int dailyStartSec = 6 * 3600;
        public int dailyEndSec = 22 * 3600;
        public boolean showOnWeekends = false;
        public boolean autoUpdateEnabled = false;
    }
}
