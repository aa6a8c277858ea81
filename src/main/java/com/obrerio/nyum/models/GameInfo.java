package com.obrerio.nyum.models;

/**
 * One school of a memory game: its name and the URL of its logo, which is a card's picture.
 */
public class GameInfo {
    private String name;
    private String image;

    public GameInfo(String name, String image) {
        this.name = name;
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
