/*
 * Builds one menu row in code, with no layout file: a 30dp icon, then an 18sp black title. Every
 * size goes through dp, so the row keeps its proportions at any screen density.
 */
package com.obrerio.nyum.residemenu;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One menu entry: an icon and a title in a row. The app sets what a tap does through
 * setOnClickListener.
 */
public class ResideMenuItem extends LinearLayout {

    public ResideMenuItem(Context context, int icon, String title) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(12);
        // The right padding is double the others, 24dp against 12dp, leaving a margin at the
        // screen edge, where ResideMenu lines its items up.
        setPadding(padding, padding, padding * 2, padding);
        // Being clickable lets the row take its own taps, so they do not fall through to
        // ResideMenu, whose click closes the menu.
        setClickable(true);

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(icon);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, new LinearLayout.LayoutParams(dp(30), dp(30)));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(dp(12), 0, 0, 0);
        addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        // The int cast rounds down; for example, 12dp at a density of 1.5 gives 18 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
