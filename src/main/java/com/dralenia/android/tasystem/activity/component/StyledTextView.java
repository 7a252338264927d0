/*
 * Builds a TextView whose color, size, unit and font all come from one bit-set of style flags
 * given at construction. The constructor first applies the single-line and marquee settings, then
 * asks getColor, getTypeface(getFontFamilyId()), getUnit and getSize for the look, so a subclass
 * can change the styling by overriding those protected methods. Font file paths are probed once
 * and cached in a static array that every instance shares. The public setters toggle the
 * highlighted and emphasized bits and recompute only the text color.
 */
package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.dralenia.android.tasystem.R;

import java.io.File;

public class StyledTextView extends TextView {

    public static final String ROBOTO_100 = "sans-serif-thin";
    public static final String ROBOTO_300 = "sans-serif-light";
    public static final String ROBOTO_400 = "sans-serif";
    public static final String ROBOTO_500L = "sans-serif-medium";
    public static final String ROBOTO_700 = "sans-serif-bold";
    public static final String ROBOTO_900L = "sans-serif-black";

    /**
     * Indexed by the FONT_* ids, so its order must match those constants and fontFiles;
     * getTypeface uses the same index into all of them.
     */
    public static final String[] fontNames = {
            ROBOTO_100,
            ROBOTO_300,
            ROBOTO_400,
            ROBOTO_500L,
            ROBOTO_700,
            ROBOTO_900L
    };

    public static final int FONT_ROBOTO_100 = 0;
    public static final int FONT_ROBOTO_300 = 1;
    public static final int FONT_ROBOTO_400 = 2;
    public static final int FONT_ROBOTO_500L = 3;
    public static final int FONT_ROBOTO_700 = 4;
    public static final int FONT_ROBOTO_900L = 5;
    /**
     * One past the last valid id; getTypeface accepts ids from 0 up to but not including this
     * value.
     */
    public static final int FONT_LAST = FONT_ROBOTO_900L + 1;

    public static final String ROBOTO_THIN = "Roboto-Thin.ttf";
    public static final String ROBOTO_LIGHT = "Roboto-Light.ttf";
    public static final String ROBOTO_REGULAR = "Roboto-Regular.ttf";
    public static final String ROBOTO_MEDIUM = "Roboto-Medium.ttf";
    public static final String ROBOTO_BOLD = "Roboto-Bold.ttf";
    public static final String ROBOTO_BLACK = "Roboto-Black.ttf";

    /**
     * Same index order as fontNames: entry i is the file looked up in the system font folder for
     * font id i.
     */
    public static final String[] fontFiles = {
            ROBOTO_THIN,
            ROBOTO_LIGHT,
            ROBOTO_REGULAR,
            ROBOTO_MEDIUM,
            ROBOTO_BOLD,
            ROBOTO_BLACK,
    };

    /**
     * Filled on the first getTypeface call with a valid id and then shared by all instances; an
     * entry is null when that file did not exist at probe time.
     */
    public static String[] fontPaths = null;

    /**
     * When true, getTypeface prefers the probed font file and uses the family name only if the
     * file was not found.
     */
    protected boolean isUseSystemFontAsBackup;

    /**
     * Style bits meant to be ORed into flags; each is a distinct power of two, so adding them, as
     * in CHART + DASHBOARD, gives the same value as ORing.
     */
    public static final int SUBHEADER = 1<<3;
    public static final int TITLE = 1<<4;
    public static final int PRIMARY = 1<<0;
    public static final int DASHBOARD = 1<<8;
    public static final int DISABLED = 1<<9;
    public static final int HIGHLIGHTED = 1<<10;
    public static final int EMPHASIZED = 1<<11;
    public static final int SINGLELINED = 1<<12;
    public static final int MARQUEE = 1<<13;
    public static final int CHART = 1<<14;

    protected int flags;

    public StyledTextView(Context context, String text, int flags, boolean useSystemFontBackup) {
        super(context);
        this.flags = flags;
        this.isUseSystemFontAsBackup = useSystemFontBackup;

        // MARQUEE has effect only together with SINGLELINED.
        if ((flags & SINGLELINED) != 0) {
            setSingleLine();

            if ((flags & MARQUEE) != 0) {
                setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A repeat limit of -1 makes the marquee repeat indefinitely, and the view must be
                // selected for the marquee to run without focus.
                setMarqueeRepeatLimit(-1);
                setHorizontallyScrolling(true);
                setHorizontalFadingEdgeEnabled(true);
                setSelected(true);
            }
        }

        // Styling is computed after flags is stored because every getter reads it.
        setTextColor(getColor());
        setTypeface(getTypeface(getFontFamilyId()), Typeface.NORMAL);
        // getUnit chooses dip for dashboard text and sp otherwise, so dashboard sizes ignore the
        // user's font scale.
        setTextSize(getUnit(), getSize());

        if(text != null)
            setText(text);
    }

    public StyledTextView(Context context, String text, int flags) {
        this(context, text, flags, false);
    }

    public StyledTextView(Context context, int flags) {
        this(context, null, flags);
    }

    public StyledTextView(Context context) {
        this(context, 0);
    }

    /**
     * The first matching flag in this order wins: HIGHLIGHTED, EMPHASIZED, DISABLED, TITLE,
     * SUBHEADER, and otherwise secondary text; for example HIGHLIGHTED | DISABLED yields
     * colorRedA400.
     */
    protected int getColor() {
        int colorRes;

        if ((flags & HIGHLIGHTED) != 0) {
            colorRes = R.color.colorRedA400;
        } else if ((flags & EMPHASIZED) != 0) {
            colorRes = R.color.colorGreenA700;
        } else if ((flags & DISABLED) != 0) {
            colorRes = R.color.colorDisabled;
        } else if ((flags & TITLE) != 0) {
            colorRes = R.color.colorTextPrimary;
        } else if ((flags & SUBHEADER) != 0) {
            colorRes = R.color.colorCorporate;
        } else {
            colorRes = R.color.colorTextSecondary;
        }

        return getResources().getColor(colorRes);
    }

    protected int getUnit() {
        return (flags & DASHBOARD) != 0 ? TypedValue.COMPLEX_UNIT_DIP : TypedValue.COMPLEX_UNIT_SP;
    }

    /**
     * DASHBOARD is checked before CHART, so DASHBOARD | CHART | PRIMARY gives 14, or 56 if TITLE
     * is also set; CHART without DASHBOARD gives 24 and PRIMARY alone gives 16. The number is in
     * the unit returned by getUnit.
     */
    protected int getSize() {
        int sizeSp;

        if ((flags & DASHBOARD)!=0) {
            if ((flags & PRIMARY)!=0) {
                if ((flags & TITLE)!=0) {
                    sizeSp = 56;
                } else {
                    sizeSp = 14;
                }
            } else {
                sizeSp = 14;
            }
        } else {
            if ((flags & CHART)!=0) {
                sizeSp = 24;
            } else if ((flags & PRIMARY)!=0) {
                sizeSp = 16;
            } else {
                sizeSp = 14;
            }
        }

        return sizeSp;
    }

    /**
     * Only primary chart or dashboard text gets a lighter font: FONT_ROBOTO_100 with TITLE and
     * FONT_ROBOTO_300 without it. Everything else uses FONT_ROBOTO_400, including non-primary
     * titles.
     */
    protected int getFontFamilyId() {
        int family;

        if ((flags & (CHART + DASHBOARD)) != 0 && (flags & PRIMARY) != 0) {
            if ((flags & TITLE) != 0 )
                family = FONT_ROBOTO_100;
            else
                family = FONT_ROBOTO_300;

        } else {
            family = FONT_ROBOTO_400;
        }

        return family;
    }

    /**
     * Returns null for an id outside 0 to FONT_LAST - 1. For a valid id it loads the cached file
     * path when isUseSystemFontAsBackup is set and the file was found, and uses the family name in
     * every other case.
     */
    protected Typeface getTypeface(int fontId) {
        Typeface font = null;

        if ((fontId >= 0) && (fontId < FONT_LAST)) {
            if (fontPaths == null) {
                fontPaths = new String[fontFiles.length];
                for (int i = 0; i < fontFiles.length; i++) {
                    String path = "/system/fonts/" + fontFiles[i];
                    File file = new File(path);

                    // A missing file is recorded as null, so later calls skip createFromFile
                    // without checking the file system again.
                    fontPaths[i] = file.exists() ? path : null;
                }
            }

            if (isUseSystemFontAsBackup && fontPaths[fontId] != null) {
                font = Typeface.createFromFile(fontPaths[fontId]);
            }

            // Also reached whenever the backup option is off.
            if (font == null) {
                font = Typeface.create(fontNames[fontId], Typeface.NORMAL);
            }
        }

        return font;
    }

    /**
     * Makes the same decision as getFontFamilyId but returns the family name string instead of an
     * index.
     */
    protected String getFontFamily() {
        String family;

        if ((flags & (CHART + DASHBOARD)) != 0 && (flags & PRIMARY) != 0) {
            if ((flags & TITLE) != 0 )
                family = ROBOTO_100;
            else
                family = ROBOTO_300;

        } else {
            family = ROBOTO_400;
        }

        return family;
    }

    /**
     * Sets or clears the given bits and leaves all other bits alone; styleType may hold several
     * bits at once.
     */
    protected void setFlags(boolean enable, int styleType) {
        if (enable)
            this.flags |= styleType;
        else
            this.flags &= ~styleType;
    }

    public void setHighlighted(boolean enable) {
        setFlags(enable, HIGHLIGHTED);

        // Only the color is refreshed. Because HIGHLIGHTED outranks EMPHASIZED in getColor,
        // clearing it can reveal an emphasized color that was already set.
        setTextColor(getColor());
    }

    public void setEmphasized(boolean enable) {
        setFlags(enable, EMPHASIZED);

        setTextColor(getColor());
    }
}
