/*
 * Read-only Gson model for one entry of a user's "badges" array. It holds a title, an icon
 * reference and content text, and each is null when its key is missing.
 */
package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Badge implements Serializable {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("badge_icon")
    @Expose
    private String badgeIcon;
    @SerializedName("content")
    @Expose
    private String content;

    public String getTitle() {
        return title;
    }

    public String getBadgeIcon() {
        return badgeIcon;
    }

    public String getContent() {
        return content;
    }
}
