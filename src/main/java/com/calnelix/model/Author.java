/*
 * Read-only Gson model: Gson fills the private fields from the JSON keys named in each
 * @SerializedName, and only getters expose them. It is Serializable so it can be written out
 * inside the Post or Comment that holds it.
 */
package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the author of a post or a comment. ID 0 means a guest.
 */
public class Author implements Serializable {

    /**
     * A primitive long, so a reply without "ID" also lands on 0 here.
     */
    @SerializedName("ID")
    @Expose
    private long ID;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("avatar")
    @Expose
    private String avatar;
    @SerializedName("avatar_urls")
    @Expose
    private AvatarUrls avatarUrls;

    public long getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public AvatarUrls getAvatarUrls() {
        return avatarUrls;
    }
}
