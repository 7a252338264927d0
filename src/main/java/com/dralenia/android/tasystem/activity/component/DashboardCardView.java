package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.dralenia.android.tasystem.R;

/**
 * DashboardCardView is the implementation of a large card for a dashboard overview screen.
 */
public class DashboardCardView extends CardView {

    protected ImageView iconImageView;
    protected RelativeLayout iconFrameLayout;
    protected DashboardCardView.ContentView contentView;

    /**
     * Right-hand part of the card. The top row holds an optional icon followed by title1, its
     * suffix, title2 and its suffix. The comment sits below.
     */
    private class ContentView extends LinearLayout {

        private ImageView titleImageView;
        private StyledTextView title1TextView;
        private StyledTextView title1SuffixTextView;
        private StyledTextView title2TextView;
        private StyledTextView title2SuffixTextView;
        private StyledTextView commentTextView;

        public ContentView(Context context, int iconId, String title1, String title1Suffix,
                           String title2, String title2Suffix, String comment) {

            super(context);

            // Collect common view dimensions
            int cardPadding = DisplayScale.dp2px(context, 8);

            // Initialize view for icon image
            titleImageView = new ImageView(context);
            titleImageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // An iconId of 0 or less leaves the image view without a drawable, so it takes no
            // width in the row.
            if (iconId > 0) {
                int iconDimension = (int) getResources().getDimension(R.dimen.dashboard_card_icon_size);
                titleImageView.setImageResource(iconId);
                titleImageView.setAdjustViewBounds(true);
                // Min and max are both the icon size, so the icon is shown at that size whatever
                // its drawable's own dimensions.
                titleImageView.setMinimumWidth(iconDimension);
                titleImageView.setMinimumHeight(iconDimension);
                titleImageView.setMaxWidth(iconDimension);
                titleImageView.setMaxHeight(iconDimension);
            }

            // Initialize view for title texts
            title1TextView = new StyledTextView(context, title1, StyledTextView.SINGLELINED | StyledTextView.MARQUEE
                    | StyledTextView.DASHBOARD | StyledTextView.TITLE | StyledTextView.PRIMARY, true);
            title1SuffixTextView = new StyledTextView(context, title1Suffix,
                    StyledTextView.SINGLELINED | StyledTextView.DASHBOARD | StyledTextView.PRIMARY, true);
            title2TextView = new StyledTextView(context, title2,
                    StyledTextView.SINGLELINED | StyledTextView.DASHBOARD | StyledTextView.TITLE | StyledTextView.PRIMARY, true);
            title2SuffixTextView = new StyledTextView(context, title2Suffix,
                    StyledTextView.SINGLELINED | StyledTextView.DASHBOARD | StyledTextView.PRIMARY, true);

            // Collect common top row title
            LinearLayout topRowView = new LinearLayout(context);
            topRowView.setOrientation(LinearLayout.HORIZONTAL);
            topRowView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Bottom gravity lines up the titles and suffixes of different sizes along their lower
            // edge.
            topRowView.setGravity(Gravity.BOTTOM);
            topRowView.addView(titleImageView);
            topRowView.addView(title1TextView);
            topRowView.addView(title1SuffixTextView);
            topRowView.addView(title2TextView);
            topRowView.addView(title2SuffixTextView);

            // Initialize view for bottom row comment
            commentTextView = new StyledTextView(context, null,
                    StyledTextView.SINGLELINED | StyledTextView.MARQUEE | StyledTextView.DASHBOARD, true);
            if (comment != null) {
                commentTextView.setText(comment);
            }

            // Define the common content view
            this.setBackgroundColor(getResources().getColor(R.color.colorDashboardCard));
            // MATCH_PARENT inside the horizontal tile gives the content the width left after the
            // icon frame.
            this.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.setOrientation(LinearLayout.VERTICAL);
            this.setGravity(Gravity.CENTER_VERTICAL);
            this.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
            this.addView(topRowView);
            this.addView(commentTextView);
        }
    }

    /**
     * Constructor of card view definition.
     * @param context fragment context
     * @param iconId drawable resource id for the card icon image
     * @param frameColor color of the icon frame
     * @param contentIconId drawable resource id for the title image icon
     * @param title1 text for large header text
     * @param title1Suffix small text after the large header
     * @param title2 text for large header text
     * @param title2Suffix small text after the large header
     * @param comment bottom text of the card
     */
    public DashboardCardView(Context context, int iconId, int frameColor,
                             int contentIconId, String title1, String title1Suffix,
                             String title2, String title2Suffix, String comment) {

        super(context);

        // Fill clickable info
        this.setClickable(true);
        // The theme's selectableItemBackground becomes the card's foreground. Together with
        // setClickable, it shows touch feedback over the whole card.
        TypedArray attributes = context.obtainStyledAttributes(
                new int[] { R.attr.selectableItemBackground });
        this.setForeground(attributes.getDrawable(0));
        attributes.recycle();

        // Collect of common view dimensions
        int cardDimension = (int) getResources().getDimension(R.dimen.dashboard_card_height);
        int iconDimension = (int) getResources().getDimension(R.dimen.dashboard_card_icon_size);

        // Initialize view for card icon image
        iconImageView = new ImageView(context);
        if (iconId > 0) {
            iconImageView.setImageResource(iconId);
            iconImageView.setAdjustViewBounds(true);
            iconImageView.setMinimumWidth(iconDimension);
            iconImageView.setMinimumHeight(iconDimension);
            iconImageView.setMaxWidth(iconDimension);
            iconImageView.setMaxHeight(iconDimension);
        }

        // Define the icon frame
        RelativeLayout.LayoutParams iconFrameParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconFrameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconFrameLayout = new RelativeLayout(context);
        // The frame is a square as tall as the card, because the card height uses the same
        // dashboard_card_height value.
        iconFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(cardDimension, cardDimension));
        iconFrameLayout.setBackgroundColor(frameColor);
        iconFrameLayout.addView(iconImageView, iconFrameParams);

        // Initialize view for content text
        contentView = new ContentView(context, contentIconId,
                title1, title1Suffix, title2, title2Suffix, comment);

        // Define the tile layout
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(iconFrameLayout);
        layout.addView(contentView);

        // Add the skeleton layout as card view
        this.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cardDimension));
        // The card's height is fixed to dashboard_card_height. The AbsListView params set above
        // let it be returned directly as a list row.
        this.addView(layout);
    }
}
