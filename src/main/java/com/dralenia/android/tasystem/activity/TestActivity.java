/*
 * Builds a font test page: a full-screen list with one row for each pairing of a font and a text
 * size, each row drawing the current time and a fixed sample time in that font. Fonts are the six
 * named families plus every file found in /system/fonts. The adapter maps a row index to a font
 * and size pair, and getView builds a grey, single-line marquee TextView inside a fixed-height
 * row.
 */
package com.dralenia.android.tasystem.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralenia.android.tasystem.activity.component.DateTimeUtil;
import com.dralenia.android.tasystem.activity.component.DisplayScale;

import java.io.File;
import java.util.Date;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        ListAdapter listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private static class ListAdapter extends BaseAdapter {
        private String[] fontList = {
            "sans-serif-thin",
            "sans-serif-light",
            "sans-serif",
            "sans-serif-bold",
            "sans-serif-medium",
            "sans-serif-black"
        };
        /**
         * The font directory is read once, when the adapter is created, so getCount and getItem
         * work from the same file count for the adapter's lifetime.
         */
        private String[] systemFontList = getSystemFontFiles();
        private Integer[] sizeList = {56, 24, 16, 14};

        /**
         * listFiles returns null when the directory is missing or unreadable. In that case the
         * method returns an empty array, and the list shows only the named families.
         */
        private static String[] getSystemFontFiles() {
            File dir = new File("/system/fonts");
            File[] fileList = dir.listFiles();
            int length = fileList != null ? fileList.length : 0;
            String[] stringList = new String[length];
            for (int i = 0; i < length; i++) {
                stringList[i] = fileList[i].getAbsolutePath();
            }
            return stringList;
        }

        private class Item {
            public String fontName;
            public String fontPath;
            public int fontSize;

            public Item(String fontName, String fontPath, int fontSize) {
                this.fontName = fontName;
                this.fontPath = fontPath;
                this.fontSize = fontSize;
            }
        }

        @Override
        public int getCount() {
            // Each of the 4 sizes is paired with every font; for example, 10 system files give (6
            // + 10) * 4 = 64 rows.
            return (fontList.length + systemFontList.length) * sizeList.length;
        }

        @Override
        public Object getItem(int i) {
            // The remainder picks the font and the quotient picks the size, so every font is
            // listed at 56 first, then at 24, 16 and 14. With 10 system files, i = 20 gives font
            // index 4 (sans-serif-medium) at size index 1 (24).
            int textListIndex = i % (fontList.length + systemFontList.length);
            int textSizeListIndex = i / (fontList.length + systemFontList.length);
            return (textListIndex < fontList.length) ?
                    new Item(fontList[textListIndex], null, sizeList[textSizeListIndex]) :
                    new Item(null, systemFontList[textListIndex - fontList.length], sizeList[textSizeListIndex]);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A new row is built on every call; the recycled view argument is not used.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Context context = viewGroup.getContext();
            int rowHeight = DisplayScale.dp2px(context, 108);

            Item item = (Item)getItem(i);
            // A fixed instant 1 h 11 min 11 s after the epoch, printed in brackets after the
            // current time as a second sample.
            Date date1 = new Date(1 * 60 * 60 * 1000 + 11 * 60 * 1000 + 11 * 1000);
            Date date2 = new Date();

            Typeface typeface = null;
            String fontName = "";
            // Named families go through Typeface.create and file entries through createFromFile.
            // The label is the family name or the file's base name, and the size is appended with
            // a "dp" suffix to match setTextSize in DIP units.
            if (item.fontName != null) {
                typeface = Typeface.create(item.fontName, Typeface.NORMAL);
                fontName = item.fontName;
            } else if (item.fontPath != null) {
                typeface = Typeface.createFromFile(item.fontPath);
                fontName = new File(item.fontPath).getName();
            }

            String text = fontName + " " + item.fontSize +
                    "dp " + DateTimeUtil.getTimeString(context, date2) +
                    " (" + DateTimeUtil.getTimeString(context, date1) + ")";

            TextView textView = new TextView(context);
            textView.setTypeface(typeface, Typeface.NORMAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.fontSize);
            textView.setTextColor(Color.BLACK);

            // Single line that scrolls horizontally (marquee) instead of wrapping
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 keeps the marquee scrolling indefinitely, and the setSelected
            // call below lets it run without the view having focus.
            textView.setMarqueeRepeatLimit(-1);
            textView.setHorizontallyScrolling(true);
            textView.setHorizontalFadingEdgeEnabled(true);
            textView.setSelected(true);

            textView.setText(text);
            textView.setBackgroundColor(Color.LTGRAY);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Every row is a fixed 108 dp tall, whatever the font size, with the text centred
            // vertically, so rows at 56 and 14 keep the same height.
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    rowHeight
            ));
            linearLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            linearLayout.addView(textView);
            return linearLayout;
        }
    }
}
