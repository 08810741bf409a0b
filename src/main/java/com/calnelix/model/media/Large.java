/*
 * Gson model for the "large" entry of a media item's sizes: the pixel width and height and the
 * source URL of that file. A missing number reads as 0.
 */
package com.calnelix.model.media;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Large implements Serializable {

    @SerializedName("width")
    @Expose
    private int width;
    @SerializedName("height")
    @Expose
    private int height;
    @SerializedName("source_url")
    @Expose
    private String sourceUrl;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
