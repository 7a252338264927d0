package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * BaseListItemView is a layout that contains a subheader view
 */

public abstract class BaseListItemView extends LinearLayout {

    // Define styles
    protected final int padding;
    protected StyledTextView subheaderTextView;

    /**
     * Constructor of the list item view.
     *
     * @param context the view context
     */
    public BaseListItemView(Context context) {

        // The item is a vertical stack. It holds a subheader that starts hidden, and subclasses
        // add their own rows below it.
        super(context);

        // Initialize the common view style and constants
        padding = DisplayScale.dp2px(context, 16);

        // Initialize subheader view for section header
        subheaderTextView = new StyledTextView(context, StyledTextView.SUBHEADER);
        subheaderTextView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding is 16dp on the left, top and right, with none at the bottom, so the subheader
        // sits directly on the row below it.
        subheaderTextView.setPadding(padding, padding, padding, 0);
        subheaderTextView.setVisibility(View.GONE);

        // Add the subheader into the layout
        this.setOrientation(LinearLayout.VERTICAL);
        // AbsListView params let the item be returned directly as a list adapter row.
        this.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setGravity(Gravity.FILL_HORIZONTAL);
        this.addView(subheaderTextView);
    }

    /**
     * Sets subheader text for the view.
     *
     * @param subheader subheader as a string if it needs to be rendered; passes null otherwise
     */
    public void setSubheader(String subheader) {

        // A null subheader hides the view but keeps its old text. A reused item therefore shows no
        // stale header.
        if (subheader != null) {
            subheaderTextView.setText(subheader);
        }

        subheaderTextView.setVisibility(subheader != null ? View.VISIBLE : View.GONE);
    }
}
