/*
 * Holds one product entry: two counts, a favourite flag, a donation amount and a set of string
 * fields. It can be rebuilt from the JSON that toString writes, either from a String or from a
 * Parcel holding that String, and instances sort by product name. numFav moves by one at a time
 * through incrementNumFav and decrementNumFav.
 */
package com.obrerio.nyum.models;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.google.gson.Gson;

public class Product implements Comparable<Product> {
    private int sid;
    private int numFav;
    private boolean isFavourite;

    private double donationAmount;
    private String productName;
    private String teamMembers;
    private String teamName;
    private String imagePortrait;
    private String imageLandscape;
    private String productDescription;

    private String videoLink;
    private String schoolName;
    private String supportingImages;
    private String m1;
    private String m1s;
    private String m2;
    private String m2s;
    private String m3;
    private String m3s;

    private String teacherIC;

    public Product(int sid, int numFav, boolean isFavourite, double donationAmount, String productName, String teamMembers, String teamName, String imagePortrait, String imageLandscape,
                   String productDescription, String videoLink, String schoolName, String supportingImages,
                   String m1, String m1s, String m2, String m2s, String m3, String m3s, String teacherIC) {

        this.sid = sid;
        this.numFav = numFav;
        this.isFavourite = isFavourite;

        this.donationAmount = donationAmount;
        this.productName = productName;
        this.teamMembers = teamMembers;
        this.teamName = teamName;
        this.imagePortrait = imagePortrait;
        this.imageLandscape = imageLandscape;
        this.productDescription = productDescription;

        this.videoLink = videoLink;
        this.schoolName = schoolName;
        this.supportingImages = supportingImages;
        this.m1 = m1;
        this.m1s = m1s;
        this.m2 = m2;
        this.m2s = m2s;
        this.m3 = m3;
        this.m3s = m3s;

        this.teacherIC = teacherIC;
    }

    /**
     * Gson parses the JSON into a temporary Product, and the private copy constructor passes its
     * fields on to the main constructor. The JSON keys are the field names, as in toString's
     * output.
     */
    public Product(String obj) {
        this(new Gson().fromJson(obj, Product.class));
    }
    /**
     * Copies every field one by one, so the string fields end up referring to the same String
     * objects as p.
     */
    private Product(Product p) {
        this(p.sid, p.numFav, p.isFavourite, p.donationAmount, p.productName, p.teamMembers, p.teamName, p.imagePortrait, p.imageLandscape,
                p.productDescription, p.videoLink, p.schoolName, p.supportingImages, p.m1, p.m1s, p.m2, p.m2s, p.m3, p.m3s, p.teacherIC);
    }
    /**
     * Expects the parcel's next item to be one string holding this class's JSON; nothing else is
     * read from the parcel.
     */
    private Product(Parcel in) {
        this(in.readString());
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getNumFav() {
        return numFav;
    }

    public void setNumFav(int numFav) {
        this.numFav = numFav;
    }

    /**
     * ++numFav already changes the field, and setNumFav then writes the same value back, so the
     * net change is +1: 4 becomes 5.
     */
    public void incrementNumFav() {
        setNumFav(++numFav);
    }

    /**
     * Same pattern going down, with no lower bound, so 0 becomes -1.
     */
    public void decrementNumFav() {
        setNumFav(--numFav);
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    public double getDonationAmount() {
        return donationAmount;
    }

    public void setDonationAmount(double donationAmount) {
        this.donationAmount = donationAmount;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getTeamMembers() {
        return teamMembers;
    }

    public void setTeamMembers(String teamMembers) {
        this.teamMembers = teamMembers;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getImagePortrait() {
        return imagePortrait;
    }

    public void setImagePortrait(String imagePortrait) {
        this.imagePortrait = imagePortrait;
    }

    public String getImageLandscape() {
        return imageLandscape;
    }

    public void setImageLandscape(String imageLandscape) {
        this.imageLandscape = imageLandscape;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getSupportingImages() {
        return supportingImages;
    }

    public void setSupportingImages(String supportingImages) {
        this.supportingImages = supportingImages;
    }

    public String getM1() {
        return m1;
    }

    public void setM1(String m1) {
        this.m1 = m1;
    }

    public String getM1s() {
        return m1s;
    }

    public void setM1s(String m1s) {
        this.m1s = m1s;
    }

    public String getM2() {
        return m2;
    }

    public void setM2(String m2) {
        this.m2 = m2;
    }

    public String getM2s() {
        return m2s;
    }

    public void setM2s(String m2s) {
        this.m2s = m2s;
    }

    public String getM3() {
        return m3;
    }

    public void setM3(String m3) {
        this.m3 = m3;
    }

    public String getM3s() {
        return m3s;
    }

    public void setM3s(String m3s) {
        this.m3s = m3s;
    }

    public String getTeacherIC() {
        return teacherIC;
    }

    public void setTeacherIC(String teacherIC) {
        this.teacherIC = teacherIC;
    }

    @Override
    public String toString() {
        // Gson writes each non-null field under its field name, which is the format the String and
        // Parcel constructors read back.
        return new Gson().toJson(this);
    }

    @Override
    public int compareTo(@NonNull Product product) {
        return productName.compareTo(product.getProductName());
    }
}
