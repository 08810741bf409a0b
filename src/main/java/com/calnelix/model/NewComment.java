/*
 * Request body that is only written: the caller fills it through setters, and Gson serializes the
 * exposed fields under these key names. Unlike the read models, it is not Serializable.
 */
package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a new comment as the WordPress comments endpoint takes it.
 */
public class NewComment {

    @SerializedName("content")
    @Expose
    private String content;
    @SerializedName("post")
    @Expose
    private long post;
    /**
     * A primitive long that stays 0 when unset, which WordPress reads as a top-level comment with
     * no parent.
     */
    @SerializedName("parent")
    @Expose
    private long parent;
    /**
     * Left at 0 when unset; author_name and author_url then describe the commenter by name.
     */
    @SerializedName("author")
    @Expose
    private long author;
    @SerializedName("author_name")
    @Expose
    private String authorName;
    @SerializedName("author_url")
    @Expose
    private String authorURL;

    public void setContent(String content) {
        this.content = content;
    }

    public void setPost(long post) {
        this.post = post;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public void setAuthor(long author) {
        this.author = author;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setAuthorURL(String authorURL) {
        this.authorURL = authorURL;
    }
}
