/*
 * Builds a list row in code: an optional icon on the left, then a two-line text column with device
 * and time on the upper line and location and card on the lower. The constructor creates the whole
 * view tree once and keeps the icon, its container and the four text views in fields. The set
 * methods then refill the same row when it is reused. The subheader goes to setSubheader from
 * BaseListItemView, and an icon id of zero or less hides the icon column.
 */
package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dralenia.android.tasystem.R;

public class IconListItemView extends BaseListItemView {
    /**
     * Container around the icon; its visibility, not the image's, decides whether the icon column
     * takes space.
     */
    private RelativeLayout iconImageRelativeLayout;
    private ImageView iconImageView;
    private StyledTextView deviceTextView;
    private StyledTextView locationTextView;
    private StyledTextView timeTextView;
    private StyledTextView cardTextView;

    public IconListItemView(Context context, int iconImageResId, String device, String location, String time, String card, String subheader, boolean coordinated, boolean colored) {
        super(context);

        // Sizes are in dp, so the row is 72 dp tall, the icon box 56 dp wide and the side padding
        // 16 dp at any screen density.
        final int LIST_ITEM_HEIGHT_PX = DisplayScale.dp2px(context, 72);
        final int ICON_IMAGE_WIDTH_PX = DisplayScale.dp2px(context, 56);
        final int padding = DisplayScale.dp2px(context, 16);

        iconImageView = new ImageView(context);
        // Without a positive resource id the image stays empty, and its container is hidden below.
        if (iconImageResId > 0)
            iconImageView.setImageResource(iconImageResId);

        LinearLayout.LayoutParams iconImageRelativeLayoutParams = new LinearLayout.LayoutParams(ICON_IMAGE_WIDTH_PX, LIST_ITEM_HEIGHT_PX);
        iconImageRelativeLayout = new RelativeLayout(context);
        iconImageRelativeLayout.setLayoutParams(iconImageRelativeLayoutParams);
        // Centred vertically and aligned left inside the fixed 56 by 72 dp box, so icons smaller
        // than the box sit at the same place in every row.
        RelativeLayout.LayoutParams iconImageViewParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        iconImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconImageRelativeLayout.addView(iconImageView, iconImageViewParams);
        // GONE rather than INVISIBLE, so in a row without an icon the text column starts right at
        // the left padding.
        iconImageRelativeLayout.setVisibility(iconImageResId > 0 ? View.VISIBLE : View.GONE);

        deviceTextView = new StyledTextView(context,
                StyledTextView.SINGLELINED | StyledTextView.MARQUEE | StyledTextView.TITLE | StyledTextView.PRIMARY);
        if (device != null)
            deviceTextView.setText(device);

        timeTextView = new StyledTextView(context, StyledTextView.PRIMARY);
        // This id is the anchor for the device view's LEFT_OF rule below; without it the device
        // text would run under the time.
        timeTextView.setId(R.id.list_item_upper_right);
        if (time != null)
            timeTextView.setText(time);

        locationTextView = new StyledTextView(context);
        if (location != null)
            locationTextView.setText(location);

        cardTextView = new StyledTextView(context);
        if (card != null)
            cardTextView.setText(card);

        RelativeLayout.LayoutParams deviceTextViewLayoutParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        deviceTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        deviceTextViewLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
        // The device view fills only the width left of the time view, so the time keeps its
        // natural width at the right edge.
        deviceTextViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.list_item_upper_right);
        RelativeLayout.LayoutParams timeViewLayoutParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        timeViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        timeViewLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE);

        LinearLayout.LayoutParams upperRightRelativeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout upperRightRelativeLayout = new RelativeLayout(context);
        upperRightRelativeLayout.setLayoutParams(upperRightRelativeLayoutParams);
        upperRightRelativeLayout.addView(timeTextView, timeViewLayoutParams);
        upperRightRelativeLayout.addView(deviceTextView, deviceTextViewLayoutParams);

        // The lower line mirrors the upper one, location at the left and card at the right, but
        // with no LEFT_OF link between them each keeps its own natural width.
        RelativeLayout.LayoutParams locationTextViewLayoutParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        locationTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        locationTextViewLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
        RelativeLayout.LayoutParams cardTextViewLayoutParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cardTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cardTextViewLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
        LinearLayout.LayoutParams lowerRightRelativeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout lowerRightRelativeLayout = new RelativeLayout(context);
        lowerRightRelativeLayout.setLayoutParams(lowerRightRelativeLayoutParams);
        lowerRightRelativeLayout.addView(locationTextView, locationTextViewLayoutParams);
        lowerRightRelativeLayout.addView(cardTextView, cardTextViewLayoutParams);

        LinearLayout middleLinearLayout = new LinearLayout(context);
        middleLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        middleLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // Centring keeps both text lines in the vertical middle of the fixed 72 dp row.
        middleLinearLayout.setGravity(Gravity.CENTER);
        middleLinearLayout.addView(upperRightRelativeLayout);
        middleLinearLayout.addView(lowerRightRelativeLayout);

        LinearLayout listItemLinearLayout = new LinearLayout(context);
        listItemLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The row height matches the icon box, so the icon is centred on the whole row.
        listItemLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LIST_ITEM_HEIGHT_PX));
        listItemLinearLayout.setPadding(padding, 0, padding, 0);
        listItemLinearLayout.addView(iconImageRelativeLayout);
        listItemLinearLayout.addView(middleLinearLayout);

        addView(listItemLinearLayout);
        setSubheader(subheader);
    }

    /**
     * Leaves out the subheader or not, and passes false for both flags.
     */
    public IconListItemView(Context context, int iconImageResId, String device, String location, String time, String card, String subheader) {
        this(context, iconImageResId, device, location, time, card, subheader, false, false);
    }

    public IconListItemView(Context context, int iconImageResId, String device, String location, String time, String card) {
        this(context, iconImageResId, device, location, time, card, null, false, false);
    }

    /**
     * The shorter overloads pass null for a missing subheader and false for missing flags, except
     * that the seven-argument form passes true for coordinated.
     */
    public void set(int iconImageResId, String device, String location, String time, String card) {
        set(iconImageResId, device, location, time, card, null, false, false);
    }

    public void set(int iconImageResId, String device, String location, String time, String card, String subheader) {
        set(iconImageResId, device, location, time, card, subheader, false, false);
    }

    public void set(int iconImageResId, String device, String location, String time, String card, String subheader, boolean colored) {
        set(iconImageResId, device, location, time, card, subheader, true, colored);
    }

    /**
     * Unlike the constructor, null texts become empty strings and are always written, so a reused
     * row never keeps text from its previous binding. When iconImageResId is zero or less, the old
     * image stays in the view but its container is hidden.
     */
    public void set(int iconImageResId, String device, String location, String time, String card, String subheader, boolean coordinated, boolean colored) {
        if (iconImageResId > 0)
            iconImageView.setImageResource(iconImageResId);
        iconImageRelativeLayout.setVisibility(iconImageResId > 0 ? View.VISIBLE : View.GONE);
        String deviceString = "";
        if (device != null)
            deviceString = device;
        String locationString = "";
        if (location != null)
            locationString = location;
        String timeString = "";
        if (time != null)
            timeString = time;
        String cardString = "";
        if (card != null)
            cardString = card;

        deviceTextView.setText(deviceString);
        locationTextView.setText(locationString);
        timeTextView.setText(timeString);
        cardTextView.setText(cardString);
        setSubheader(subheader);
    }
}
