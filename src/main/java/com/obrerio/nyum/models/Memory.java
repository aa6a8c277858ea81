package com.obrerio.nyum.models;

import java.util.ArrayList;

/**
 * A memory game: node id, title, expiry in epoch milliseconds and the schools whose logos make
 * the cards. It travels between screens as Gson JSON, so the list keeps its element type.
 */
public class Memory {
    private String nid;
    private String title;
    private long expiry;
    private ArrayList<GameInfo> gameInfo;

    public Memory(String nid, String title, long expiry, ArrayList<GameInfo> gameInfo) {
        this.nid = nid;
        this.title = title;
        this.expiry = expiry;
        this.gameInfo = gameInfo;
    }

    public String getTitle() {
        return title;
    }

    public long getExpiry() {
        return expiry;
    }

    public ArrayList<GameInfo> getGameInfo() {
        return gameInfo;
    }
}
