package com.obrerio.nyum.models;

import java.util.ArrayList;

/**
 * A drop zone of a drag-and-drop question. images holds the URLs of the pictures that belong in
 * it; it starts empty and is filled after construction.
 */
public class Option {
    private String id;
    private String label;
    private ArrayList<String> images;

    public Option(String id, String label) {
        this.id = id;
        this.label = label;
        this.images = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<String> getImages() {
        return images;
    }
}
