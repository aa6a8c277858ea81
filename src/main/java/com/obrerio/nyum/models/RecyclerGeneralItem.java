package com.obrerio.nyum.models;

/**
 * A row of the app's lists. A row shows either a drawable (image, a resource id above 0) or an
 * image URL. index is the row's position in the list it was built from, and product is set only
 * for product rows.
 */
public class RecyclerGeneralItem {
    private int index;
    private int image;
    private String imageUrl;
    private String title;
    private String desc;
    private Product product;

    public RecyclerGeneralItem(int index, String title) {
        this.index = index;
        this.title = title;
    }

    public RecyclerGeneralItem(int image, String title, String desc) {
        this.image = image;
        this.title = title;
        this.desc = desc;
    }

    public RecyclerGeneralItem(String imageUrl, String title, String desc) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.desc = desc;
    }

    public RecyclerGeneralItem(String imageUrl, String title, String desc, Product product) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.desc = desc;
        this.product = product;
    }

    public int getIndex() {
        return index;
    }

    public int getImage() {
        return image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public Product getProduct() {
        return product;
    }
}
