package com.obrerio.nyum.models;

/**
 * A saved material: its title, icon URL (empty when there is none) and the grams saved.
 */
public class Material {
    private String title;
    private String icon;
    private double value;

    public Material(String title, String icon, double value) {
        this.title = title;
        this.icon = icon;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
