/*
 * Holds one recommendation entry read by Gson: a title, a display name, two links and a thumbnail
 * path. SerializedName maps JSON keys to these fields, so thumbnail_path fills thumbnailPath.
 * Expose keeps the fields when Gson excludes unannotated ones. There are no setters, so the fields
 * are filled only by deserialization.
 */
package com.lorrevan.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Rec {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("displayName")
    @Expose
    private Object displayName;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("clickUrl")
    @Expose
    private String clickUrl;
    @SerializedName("thumbnail_path")
    @Expose
    private String thumbnailPath;

    public String getTitle() {
        return title;
    }

    public Object getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

}
