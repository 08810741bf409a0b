/*
 * Read-only Gson model: parsing fills every field, including the nested Author, and getters expose
 * them.
 */
package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for a comment of the app's own API. The date comes as "yyyy-MM-ddTHH:mm:ss".
 */
public class Comment implements Serializable {

    /**
     * A boxed Integer, so a reply without "ID" leaves null here, and unboxing it into an int would
     * throw.
     */
    @SerializedName("ID")
    @Expose
    private Integer ID;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("content")
    @Expose
    private String content;
    /**
     * Kept as the raw string; nothing in this class parses it.
     */
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("replys_count")
    @Expose
    private Integer replys_count;
    @SerializedName("author")
    @Expose
    private Author author;

    public Integer getID() {
        return ID;
    }

    public String getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public Integer getReplys_count() {
        return replys_count;
    }

    public Author getAuthor() {
        return author;
    }
}
