package com.miravio.beporsim.model;

/**
 * One ad of the points screen's list: its image (data), the link it opens, its type (1 image,
 * 2 GIF), the points it gives and whether it is a software ad (1).
 */
public class AdItem {

    /**
     * type is 1 for an image and 2 for a GIF; software is 1 for a software ad.
     */
    private int id, type, point, software;
    private String data, link;

    /**
     * data and link come before type in the argument order.
     */
    public AdItem(int id, String data, String link, int type, int point, int software) {
        this.id = id;
        this.data = data;
        this.link = link;
        this.type = type;
        this.point = point;
        this.software = software;
    }

    public int getId() {
        return id;
    }

    /**
     * The ad's data field, used as the image address for both types.
     */
    public String getImageUrl() {
        return data;
    }

    public String getLink() {
        return link;
    }

    public int getType() {
        return type;
    }

    public int getPoint() {
        return point;
    }

    public int getSoftware() {
        return software;
    }
}
