package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for a user. The signed-in user is the whole token reply, stored as JSON.
 */
public class User implements Serializable {

    /**
     * Integer, so an id missing from the stored JSON reads as null, not 0.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("badges")
    @Expose
    private List<Badge> badges;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Badge> getBadges() {
        return badges;
    }
}
