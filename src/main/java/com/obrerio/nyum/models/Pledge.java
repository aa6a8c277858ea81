/*
 * Pairs a pledge text with a long time value, and prints itself as Gson JSON with the keys pledge
 * and when.
 */
package com.obrerio.nyum.models;

import com.google.gson.Gson;

public class Pledge {
    private String pledge;
    private long when;

    public Pledge(String pledge, long when) {
        this.pledge = pledge;
        this.when = when;
    }

    public String getPledge() {
        return pledge;
    }

    public void setPledge(String pledge) {
        this.pledge = pledge;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
