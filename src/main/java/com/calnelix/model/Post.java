/*
 * Gson model of a post. Most fields are only read from JSON. Title, content, featured_media and
 * categories also have setters, so a post can be composed on the client and serialized back.
 * Featured_image is the object read from the reply, while featured_media is the bare media id that
 * gets written.
 */
package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for a post. A post made with the no-arg constructor has ID 0, which the lists read as
 * an ad slot.
 */
public class Post implements Serializable {

    /**
     * A JSON reply that omits "ID" also gives 0 here, so such a post is read the same way as an ad
     * slot.
     */
    @SerializedName("ID")
    @Expose
    private long ID;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("content")
    @Expose
    private String content;
    @SerializedName("link")
    @Expose
    private String link;
    @SerializedName("slug")
    @Expose
    private String slug;
    @SerializedName("author")
    @Expose
    private Author author;
    @SerializedName("featured_image")
    @Expose
    private Featured_image featured_image;
    /**
     * An Integer rather than an int, so it stays null until set. Gson leaves nulls out of its
     * output by default, so the key is sent only after setFeatured_media is called.
     */
    @SerializedName("featured_media")
    @Expose
    private Integer featured_media;
    /**
     * Read back as category objects; written through CategorySerializer as bare ids.
     */
    @SerializedName("categories")
    @Expose
    private List<Category> categories;
    /**
     * Null when the reply has no "comments_count"; callers must check before unboxing it.
     */
    @SerializedName("comments_count")
    @Expose
    private Integer comments_count;

    public long getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public String getSlug() {
        return slug;
    }

    public Author getAuthor() {
        return author;
    }

    public Featured_image getFeatured_image() {
        return featured_image;
    }

    /**
     * Takes an int, so once this has been called the field is never null.
     */
    public void setFeatured_media(int featured_media) {
        this.featured_media = featured_media;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Replaces the whole list and stores the reference as given.
     */
    public void setCategory(List<Category> categories) {
        this.categories = categories;
    }

    public Integer getComments_count() {
        return comments_count;
    }
}
