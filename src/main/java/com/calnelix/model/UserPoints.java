/*
 * Read-only Gson model for a leaderboard row. It pairs a user id and a display string with a
 * points total and avatar URLs. The primitive ints read as 0 when a key is missing.
 */
package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for one row of the top chefs list.
 */
public class UserPoints implements Serializable {

    @SerializedName("id")
    @Expose
    private int id;
    /**
     * A plain string from the JSON, not a User object.
     */
    @SerializedName("user")
    @Expose
    private String user;
    @SerializedName("points")
    @Expose
    private int points;
    @SerializedName("avatar_urls")
    @Expose
    private AvatarUrls avatarUrls;

    public int getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public int getPoints() {
        return points;
    }

    public AvatarUrls getAvatarUrls() {
        return avatarUrls;
    }
}
