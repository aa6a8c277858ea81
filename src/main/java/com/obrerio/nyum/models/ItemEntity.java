/*
 * Holds a drawable together with a whole number, and both can be replaced through setters. The
 * object keeps the drawable reference it was given and checks neither value.
 */
package com.obrerio.nyum.models;

import android.graphics.drawable.Drawable;

public class ItemEntity {
    private Drawable imageDrawable;
    private int matchNum;

    public ItemEntity(Drawable imageDrawable, int num) {
        this.imageDrawable = imageDrawable;
        this.matchNum = num;
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public void setImageDrawable(Drawable imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public int getMatchNum() {
        return matchNum;
    }

    public void setMatchNum(int matchNum) {
        this.matchNum = matchNum;
    }
}
