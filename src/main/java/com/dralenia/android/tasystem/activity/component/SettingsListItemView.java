/*
 * Builds a settings row in code: a title with an optional second line on the left and an optional
 * switch on the right, all in one item layout under the subheader handled by BaseListItemView. The
 * constructor builds the views once, and the set methods rebind the same row. set(headerText)
 * hides the item so that only the header shows. Touches on the item are passed to the switch's own
 * touch handling.
 */
package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.dralenia.android.tasystem.R;

public class SettingsListItemView extends BaseListItemView {
    private RelativeLayout itemLayout;
    private StyledTextView primaryTextView;
    private StyledTextView secondaryTextView;
    private SwitchCompat switchCompat;

    public SettingsListItemView(Context context) {
        super(context);

        primaryTextView = new StyledTextView(context, StyledTextView.SINGLELINED | StyledTextView.TITLE | StyledTextView.PRIMARY);
        secondaryTextView = new StyledTextView(context, StyledTextView.PRIMARY);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // padding is an inherited field, used on all four sides of the text block.
        textLayout.setPadding(padding, padding, padding, padding);
        textLayout.addView(primaryTextView);
        textLayout.addView(secondaryTextView);

        switchCompat = new SwitchCompat(context);
        switchCompat.setVisibility(View.GONE);
        // No left padding on the switch, because the text block's right padding already separates
        // the two.
        switchCompat.setPadding(0, padding, padding, padding);
        // This id is the anchor for the text block's LEFT_OF rule, which keeps the text clear of
        // the switch.
        switchCompat.setId(R.id.list_item_switch);

        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.list_item_switch);
        RelativeLayout.LayoutParams switchCompatLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        switchCompatLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        switchCompatLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        itemLayout = new RelativeLayout(context);
        itemLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemLayout.addView(textLayout, textLayoutParams);
        itemLayout.addView(switchCompat, switchCompatLayoutParams);
        // Touches anywhere on the item are forwarded to the switch
        itemLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switchCompat.onTouchEvent(event);
                // Returning true consumes every touch, so the item layout's own touch and click
                // handling never runs.
                return true;
            }
        });
        addView(itemLayout);
    }

    public SettingsListItemView(Context context, String primary, String secondary, String headerText, boolean isToggle, boolean toggleValue) {
        // No listener is attached, so switch changes go unreported until set is called with one.
        this(context);
        set(primary, secondary, headerText, isToggle, toggleValue, null);
    }

    public void set(String primary, String secondary, String headerText, boolean isToggle, boolean toggleValue, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // Visibility is restored because set(headerText) may have hidden the item during an
        // earlier binding.
        itemLayout.setVisibility(View.VISIBLE);

        String primaryText = "";
        if (primary != null)
            primaryText = primary;
        String secondaryText = "";
        if (secondary != null)
            secondaryText = secondary;
        // A null secondary hides the second line; an empty string keeps the line visible but
        // blank.
        int secondaryVisibility = secondary != null ? View.VISIBLE : View.GONE;

        primaryTextView.setText(primaryText);
        secondaryTextView.setText(secondaryText);
        secondaryTextView.setVisibility(secondaryVisibility);
        setSubheader(headerText);

        int toggleViewVisibility = isToggle ? View.VISIBLE : View.GONE;
        switchCompat.setVisibility(toggleViewVisibility);
        // Detaching first stops setChecked from firing the previous binding's listener. The new
        // listener is attached afterwards, so it hears only later changes.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(toggleValue);
        switchCompat.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void set(String primary, String secondary, String headerText) {
        set(primary, secondary, headerText, false, false, null);
    }

    /**
     * This form always shows the switch, with no listener.
     */
    public void set(String primary, String secondary, String headerText, boolean toggleValue) {
        set(primary, secondary, headerText, true, toggleValue, null);
    }

    /**
     * Hides the whole item so only the header shows; the next full set makes it visible again.
     */
    public void set(String headerText) {
        itemLayout.setVisibility(View.GONE);
        setSubheader(headerText);
    }
}
