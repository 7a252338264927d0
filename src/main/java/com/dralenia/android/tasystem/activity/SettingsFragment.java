/*
 * Shows the settings screen as a list added to the view that BaseFragment creates. An inner
 * adapter builds an Item for each row position from SavedSettings and string resources, and
 * getView passes that Item to a SettingsListItemView. The notification rows appear only when the
 * notification settings are unlocked; otherwise positions are shifted so that only the about
 * section is listed. Two rows have toggle listeners that write the new value back through
 * SavedSettings, and the first of them also starts or stops NotificationService.
 */
package com.dralenia.android.tasystem.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.BaseFragment;
import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.activity.component.SettingsListItemView;

import java.util.Date;
import java.util.TimeZone;

public class SettingsFragment extends BaseFragment {
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is cast to RelativeLayout, so BaseFragment's view must be a RelativeLayout
        // or this cast throws ClassCastException.
        RelativeLayout view = (RelativeLayout)super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity activity = getActivity();
        SavedSettings savedSettings = SavedSettings.getInstance(getActivity().getApplicationContext());

        ListView listView = new ListView(activity);
        ListAdapter adapter = new ListAdapter(savedSettings);
        listView.setAdapter(adapter);
        // A divider height of zero removes the ListView's lines between rows, so headers and items
        // sit flush.
        listView.setDividerHeight(0);
        view.addView(listView);

        return view;
    }

    /**
     * Row positions form two consecutive blocks: settings rows 0 to 4 and about rows 5 to 7.
     * POSITION_SETTINGS_LAST (5) marks where the about block starts, and POSITION_LAST (8) is the
     * total row count.
     */
    private class ListAdapter extends BaseAdapter {
        private final int POSITION_SETTINGS_NOTIFICATION_SUBHEADER = 0;
        private final int POSITION_SETTINGS_NOTIFICATION_ENABLED = 1;
        private final int POSITION_SETTINGS_NOTIFICATION_SHOW_ON_DOW = 2;
        private final int POSITION_SETTINGS_NOTIFICATION_SHOW_ON_HOUR_RANGE = 3;
        private final int POSITION_SETTINGS_NOTIFICATION_AUTO_UPDATE = 4;
        private final int POSITION_SETTINGS_LAST = POSITION_SETTINGS_NOTIFICATION_AUTO_UPDATE + 1;
        private final int POSITION_ABOUT_SUBHEADER = POSITION_SETTINGS_LAST;
        private final int POSITION_ABOUT_COPYRIGHT = POSITION_ABOUT_SUBHEADER + 1;
        private final int POSITION_ABOUT_VERSION = POSITION_ABOUT_SUBHEADER + 2;
        private final int POSITION_LAST = POSITION_ABOUT_SUBHEADER + 3;
        private final SavedSettings savedSettings;
        private boolean hasSettingsSection = false;

        public ListAdapter(SavedSettings savedSettings) {
            super();
            this.savedSettings = savedSettings;
            // The unlocked flag is read only once, here, so unlocking later does not add the
            // settings rows until a new adapter is built.
            hasSettingsSection = savedSettings.notification.unlocked;
        }

        /**
         * Holds one row's display data. A non-null subheader makes the row a section header, and
         * getView then ignores the other fields. Otherwise the title and content are shown, with a
         * toggle only when the row is built through the five-argument constructor.
         */
        private class Item {
            public String title;
            public String content;
            public String subheader;
            public boolean isShowToggleButton = false;
            public boolean isChecked = false;
            public CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null;

            public Item(String title, String content, String subheader) {
                this.title = title;
                this.content = content;
                this.subheader = subheader;
            }

            public Item(String title, String content, String subheader, boolean isChecked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
                this(title, content, subheader);
                this.isShowToggleButton = true;
                this.isChecked = isChecked;
                this.onCheckedChangeListener = onCheckedChangeListener;
            }
        }

        @Override
        public int getCount() {
            // With the settings section this gives 8 rows; without it, 8 - 5 = 3 rows, which is
            // just the about block.
            if (hasSettingsSection)
                return POSITION_LAST;
            else
                return POSITION_LAST - POSITION_SETTINGS_LAST;
        }

        @Override
        public Object getItem(int position) {
            // Without the settings section, list positions start at the about block: position 0
            // becomes 5 (the about subheader) and position 2 becomes 7 (the version).
            if (!hasSettingsSection)
                position += POSITION_SETTINGS_LAST;

            switch (position) {
            case POSITION_SETTINGS_NOTIFICATION_SUBHEADER:
                return new Item(null, null, getString(R.string.settings_notification));
            case POSITION_SETTINGS_NOTIFICATION_ENABLED: {
                return new Item(
                        getString(R.string.settings_notification_show),
                        getString(R.string.settings_notification_show_details),
                        null,
                        savedSettings.notification.enabled,
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                // The new value is stored before the service is started or
                                // stopped, so the stored flag and the service state change
                                // together on each toggle.
                                savedSettings.saveNotificationEnabled(isChecked);
                                Context appContext = SettingsFragment.this.getActivity().getApplicationContext();
                                if (isChecked) {
                                    NotificationService.start(appContext);
                                } else {
                                    NotificationService.stop(appContext);
                                }
                            }
                        }
                );
            }
            case POSITION_SETTINGS_NOTIFICATION_SHOW_ON_DOW: {
                // The weekday or every-day choice is only displayed here; the row is built without
                // a toggle.
                String content = getString(savedSettings.notification.showOnWeekends ? R.string.settings_notification_every_day : R.string.settings_notification_weekdays) + " (cannot be changed)";
                return new Item(getString(R.string.settings_notification_show_icon_day_of_week), content, null);
            }
            case POSITION_SETTINGS_NOTIFICATION_SHOW_ON_HOUR_RANGE: {
                // The raw offset, which excludes daylight saving, is subtracted so that the
                // seconds-of-day value becomes an instant that a local-time formatter shows as
                // that clock time. For example, dailyStartSec 32400 in UTC+9 gives 32400000 -
                // 32400000 = 0 ms, which reads as 9:00 at UTC+9.
                int tzOffset = TimeZone.getDefault().getRawOffset();
                long startTime = savedSettings.notification.dailyStartSec * 1000 - tzOffset;
                long endTime = savedSettings.notification.dailyEndSec * 1000 - tzOffset;
                String content =
                        DateTimeUtil.getTimeString(SettingsFragment.this.getContext(), new Date(startTime)) + " - " +
                        DateTimeUtil.getTimeString(SettingsFragment.this.getContext(), new Date(endTime)) + " (cannot be changed)";
                return new Item(getString(R.string.settings_notification_show_icon_hours), content, null);
            }
            case POSITION_SETTINGS_NOTIFICATION_AUTO_UPDATE:
                return new Item(
                    getString(R.string.settings_notification_auto_update),
                    getString(R.string.settings_notification_auto_update_details),
                    null,
                    savedSettings.notification.autoUpdateEnabled,
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Only the stored flag changes here; unlike the enabled toggle, this
                            // listener makes no service call.
                            savedSettings.saveNotificationAutoUpdateEnabled(isChecked);
                        }
                    }
                );
            case POSITION_ABOUT_SUBHEADER:
                return new Item(null, null, getString(R.string.settings_about));
            case POSITION_ABOUT_COPYRIGHT:
                return new Item(getString(R.string.settings_copyright), getString(R.string.settings_copyright_value), null);
            case POSITION_ABOUT_VERSION: {
                String VERSION = "1.1.7 build 33";
                return new Item(getString(R.string.settings_version), VERSION, null);
            }
            default:
                // Not reached for positions below getCount, because after the shift the highest
                // position is 7 (POSITION_ABOUT_VERSION).
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the row set is fixed for the adapter's
            // lifetime.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingsListItemView v;
            // Every row uses the same view class, so any recycled view can be cast and refilled,
            // whether it last showed a header or a setting.
            if (convertView != null) {
                v = (SettingsListItemView)convertView;
            } else {
                v = new SettingsListItemView(SettingsFragment.this.getContext());
            }

            Item item = (Item)getItem(position);

            // Header rows use the one-argument set. All other rows pass the title, content and
            // toggle state, with null for the third argument.
            if (item.subheader != null) {
                v.set(item.subheader);
            } else {
                v.set(
                    item.title,
                    item.content,
                    null,
                    item.isShowToggleButton,
                    item.isChecked,
                    item.onCheckedChangeListener
                );
            }
            return v;
        }
    }
}
