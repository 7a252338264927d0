package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dralenia.android.tasystem.R;

/**
 * BaseThreeLineListItemView is a layout that contains a subheader header view and three lines of text fields.
 */
public abstract class BaseThreeLineListItemView extends LinearLayout {

    // Define styles
    protected StyledTextView subheaderTextView;
    protected StyledTextView firstLeftTextView;
    protected StyledTextView secondLeftTextView;
    protected StyledTextView thirdLeftTextView;
    protected StyledTextView firstRightTextView;
    protected StyledTextView secondRightTextView;
    protected StyledTextView thirdRightTextView;

    /**
     * Constructor of the list item view.
     * It inflates the skeleton of a three-text-line list item with an optional subheader header.
     *
     * @param context the view context
     */
    public BaseThreeLineListItemView(Context context) {

        // Layout, top to bottom: an optional 48dp subheader, then an 88dp block holding three rows
        // of left and right text. The divider is drawn only after setDividerEnabled(true).
        super(context);

        // Define the common view dimensions
        int listItemHeight = DisplayScale.dp2px(context, 88);
        int horizontalPadding = DisplayScale.dp2px(context, 16);
        int subheaderHeight = DisplayScale.dp2px(context, 48);

        // Define the first row views
        firstLeftTextView = new StyledTextView(context, StyledTextView.TITLE | StyledTextView.PRIMARY);
        // MATCH_PARENT inside the horizontal first row gives this view the width left after the
        // left text. Right gravity pushes its text to the end, and the 16dp left padding keeps a
        // gap between the two.
        firstRightTextView = new StyledTextView(context, StyledTextView.SINGLELINED | StyledTextView.MARQUEE | StyledTextView.PRIMARY);
        firstRightTextView.setPadding(horizontalPadding, 0, 0, 0);
        firstRightTextView.setGravity(Gravity.RIGHT);
        firstRightTextView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The first row is a LinearLayout, so the left text is measured first and the right text
        // takes the rest.
        LinearLayout firstRow = createLinearLayout(context, firstLeftTextView, firstRightTextView);

        // Define the second row views
        secondLeftTextView = new StyledTextView(context);
        secondRightTextView = new StyledTextView(context);
        // Rows two and three pin their texts to the left and right edges of the row.
        RelativeLayout secondRow = createRelativeLayout(context, secondLeftTextView, secondRightTextView);

        // Define the third row view
        thirdLeftTextView = new StyledTextView(context);
        thirdRightTextView = new StyledTextView(context);
        RelativeLayout thirdRow = createRelativeLayout(context, thirdLeftTextView, thirdRightTextView);

        // Define the common text view layout
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        // The block height is fixed, not wrap_content, so every item is 88dp tall whatever its
        // text. The three rows are centred vertically inside it.
        itemLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, listItemHeight));
        itemLayout.setGravity(Gravity.CENTER);
        itemLayout.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        itemLayout.addView(firstRow);
        itemLayout.addView(secondRow);
        itemLayout.addView(thirdRow);

        // Initialize subheader view for section header
        subheaderTextView = new StyledTextView(context, StyledTextView.SUBHEADER);
        subheaderTextView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, subheaderHeight));
        subheaderTextView.setGravity(Gravity.CENTER_VERTICAL);
        subheaderTextView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        // Hidden until set() receives a non-null subheader.
        subheaderTextView.setVisibility(View.GONE);

        // Add the subheader into the layout
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.LEFT | Gravity.START);
        // AbsListView params let the item be returned directly as a list adapter row.
        this.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(subheaderTextView);
        this.addView(itemLayout);

        // Set the default divider
        this.setDividerDrawable(getResources().getDrawable(R.drawable.divider_horizontal));
    }

    /**
     * Sets text fields for the view.
     * @param subheader subheader as a string if it needs to be rendered; passes null otherwise
     * @param firstLeft first line left string; passes null if left empty
     * @param firstRight first line right string; passes null if right empty
     * @param secondLeft second line left string; passes null if left empty
     * @param secondRight second line right string; passes null if right empty
     * @param thirdLeft third line left string; passes null if left empty
     * @param thirdRight third line right string; passes null if right empty
     */
    public void set(String subheader, String firstLeft, String firstRight,
                    String secondLeft, String secondRight, String thirdLeft, String thirdRight) {

        // A null subheader hides the header but keeps its old text.
        if (subheader != null) {
            subheaderTextView.setText(subheader);
        }
        subheaderTextView.setVisibility(subheader != null ? View.VISIBLE : View.GONE);

        // Null fields become "", so a reused item never keeps text from its previous row.
        firstLeftTextView.setText(nullToEmpty(firstLeft));
        firstRightTextView.setText(nullToEmpty(firstRight));
        secondLeftTextView.setText(nullToEmpty(secondLeft));
        secondRightTextView.setText(nullToEmpty(secondRight));
        thirdLeftTextView.setText(nullToEmpty(thirdLeft));
        thirdRightTextView.setText(nullToEmpty(thirdRight));
    }

    /**
     * Sets the highlight for the text fields.
     * @param highlightFirstLeft whether to highlight the first line left text
     * @param highlightFirstRight whether to highlight the first line right text
     * @param highlightSecondLeft whether to highlight the second line left text
     * @param highlightSecondRight whether to highlight the second line right text
     * @param highlightThirdLeft whether to highlight the third line left text
     * @param highlightThirdRight whether to highlight the third line right text
     */
    public void setHighlight(boolean highlightFirstLeft, boolean highlightFirstRight,
                             boolean highlightSecondLeft, boolean highlightSecondRight,
                             boolean highlightThirdLeft, boolean highlightThirdRight) {
        firstLeftTextView.setHighlighted(highlightFirstLeft);
        firstRightTextView.setHighlighted(highlightFirstRight);
        secondLeftTextView.setHighlighted(highlightSecondLeft);
        secondRightTextView.setHighlighted(highlightSecondRight);
        thirdLeftTextView.setHighlighted(highlightThirdLeft);
        thirdRightTextView.setHighlighted(highlightThirdRight);
    }

    /**
     * Shows or hides the dividers.
     * @param enabled true when dividers need to be shown; false when there are to be hidden
     */
    public void setDividerEnabled(boolean enabled) {
        // SHOW_DIVIDER_END draws the divider set in the constructor once, after the last child.
        // That gives one line below each item.
        this.setShowDividers(enabled ? SHOW_DIVIDER_END : SHOW_DIVIDER_NONE);
    }

    /**
     * The left view is added before the right view, so it gets its width first.
     */
    private static LinearLayout createLinearLayout(Context context, View left, View right) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.FILL_HORIZONTAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(left);
        linearLayout.addView(right);
        return linearLayout;
    }

    private static RelativeLayout createRelativeLayout(Context context, View left, View right) {
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.ALIGN_BASELINE);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.addRule(RelativeLayout.ALIGN_BASELINE);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        relativeLayout.addView(left, leftParams);
        relativeLayout.addView(right, rightParams);

        return relativeLayout;
    }

    /**
     * Returns "" for null and any other string unchanged.
     */
    private static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
