package com.obrerio.nyum.residemenu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Side menu laid over an activity's content. It stays hidden until openMenu shows it with its
 * items listed on the right; tapping outside the items closes it. It opens only through openMenu:
 * there is no swipe gesture, so a disabled swipe direction needs no record.
 */
public class ResideMenu extends FrameLayout {
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private LinearLayout menu;

    public ResideMenu(Context context) {
        super(context);
        menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(menu);
        addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        setVisibility(View.GONE);
        // Being clickable also keeps touches from reaching the screen underneath while open.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
    }

    public void setBackground(int imageResource) {
        setBackgroundResource(imageResource);
    }

    /**
     * Adds the menu over the activity's content, in place of a menu attached there before.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof ResideMenu) content.removeViewAt(i);
        }
        content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        menu.addView(menuItem);
    }

    public void openMenu(int direction) {
        bringToFront();
        setVisibility(View.VISIBLE);
    }

    public void closeMenu() {
        setVisibility(View.GONE);
    }

    public void setSwipeDirectionDisable(int direction) {
    }
}
