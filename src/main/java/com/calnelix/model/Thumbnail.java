package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One size variant of an image; a missing width reads as 0.
 */
public class Thumbnail implements Serializable {

    @SerializedName("url")
    @Expose
    private String url;
    /**
     * A primitive, so getWidth never returns null and callers can compare widths directly.
     */
    @SerializedName("width")
    @Expose
    private int width;

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
}
