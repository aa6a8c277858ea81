package com.obrerio.nyum.models;

import com.google.gson.Gson;

/**
 * One information, eco-initiative or donation entry. Image fields hold the server's raw markup,
 * which Utils.getImagesFromString turns into URLs. donation is set only for donation entries.
 */
public class Info {
    private String id;
    private String title;
    private String description;
    private String thumbnail;
    private String mainImage;
    private String supportImages;
    private String videoLink;
    private int weight;
    private double donation;

    public Info(String id, String title, String description, String thumbnail, String mainImage, String supportImages, String videoLink, int weight) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.thumbnail = thumbnail;
        this.mainImage = mainImage;
        this.supportImages = supportImages;
        this.videoLink = videoLink;
        this.weight = weight;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getSupportImages() {
        return supportImages;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public double getDonation() {
        return donation;
    }

    public void setDonation(double donation) {
        this.donation = donation;
    }

    /**
     * The detail screens read this JSON back with Gson.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
