/*
 * Gson model of a JSON sizes object that maps each size key to a nested Thumbnail or Medium
 * object; a key absent from the JSON leaves its field null, so each getter may return null.
 */
package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Sizes implements Serializable {

    @SerializedName("thumbnail")
    @Expose
    private Thumbnail thumbnail;
    @SerializedName("medium")
    @Expose
    private Medium medium;

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Thumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Medium getMedium() {
        return medium;
    }

    public void setMedium(Medium medium) {
        this.medium = medium;
    }
    /**
     * The hyphenated keys thumb-small, thumb-medium and thumb-large are not legal Java names, so
     * the annotation maps them; all three are parsed with the Thumbnail type, and placing the
     * fields among the methods does not change how Gson reads them.
     */
    @SerializedName("thumb-small")
    @Expose
    private Thumbnail thumb_small;

    public Thumbnail getThumb_small() {
        return thumb_small;
    }

    public void setThumb_small(Thumbnail thumb_small) {
        this.thumb_small = thumb_small;
    }

    @SerializedName("thumb-medium")
    @Expose
    private Thumbnail thumb_medium;

    public Thumbnail getThumb_medium() {
        return thumb_medium;
    }

    public void setThumb_medium(Thumbnail thumb_medium) {
        this.thumb_medium = thumb_medium;
    }

    @SerializedName("thumb-large")
    @Expose
    private Thumbnail thumb_large;

    public Thumbnail getThumb_large() {
        return thumb_large;
    }

    public void setThumb_large(Thumbnail thumb_large) {
        this.thumb_large = thumb_large;
    }
}
