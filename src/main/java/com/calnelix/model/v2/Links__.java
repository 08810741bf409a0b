/*
 * Gson model of a JSON links object whose keys each hold an array. Every array is read as
 * List<Object>, so Gson turns each JSON object element into a generic map rather than a typed
 * class. Every field starts null and stays null when its key is missing, so callers must check
 * before iterating.
 */
package com.calnelix.model.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Links__ implements Serializable
{

    /**
     * Because the element type is Object, any JSON value is accepted for each entry, and reading
     * its parts needs casts.
     */
    @SerializedName("self")
    @Expose
    private List<Object> self = null;
    @SerializedName("collection")
    @Expose
    private List<Object> collection = null;
    @SerializedName("about")
    @Expose
    private List<Object> about = null;
    @SerializedName("author")
    @Expose
    private List<Object> author = null;
    @SerializedName("replies")
    @Expose
    private List<Object> replies = null;
    @SerializedName("version-history")
    @Expose
    private List<Object> versionHistory = null;
    @SerializedName("wp:featuredmedia")
    @Expose
    private List<Object> wpFeaturedmedia = null;
    @SerializedName("wp:attachment")
    @Expose
    private List<Object> wpAttachment = null;
    @SerializedName("wp:term")
    @Expose
    private List<Object> wpTerm = null;
    @SerializedName("curies")
    @Expose
    private List<Object> curies = null;

    /**
     * Each getter returns the list Gson built, not a copy, so changes made through it alter this
     * object.
     */
    public List<Object> getSelf() {
        return self;
    }

    public void setSelf(List<Object> self) {
        this.self = self;
    }

    public List<Object> getCollection() {
        return collection;
    }

    public void setCollection(List<Object> collection) {
        this.collection = collection;
    }

    public List<Object> getAbout() {
        return about;
    }

    public void setAbout(List<Object> about) {
        this.about = about;
    }

    public List<Object> getAuthor() {
        return author;
    }

    public void setAuthor(List<Object> author) {
        this.author = author;
    }

    public List<Object> getReplies() {
        return replies;
    }

    public void setReplies(List<Object> replies) {
        this.replies = replies;
    }

    public List<Object> getVersionHistory() {
        return versionHistory;
    }

    public void setVersionHistory(List<Object> versionHistory) {
        this.versionHistory = versionHistory;
    }

    public List<Object> getWpFeaturedmedia() {
        return wpFeaturedmedia;
    }

    public void setWpFeaturedmedia(List<Object> wpFeaturedmedia) {
        this.wpFeaturedmedia = wpFeaturedmedia;
    }

    public List<Object> getWpAttachment() {
        return wpAttachment;
    }

    public void setWpAttachment(List<Object> wpAttachment) {
        this.wpAttachment = wpAttachment;
    }

    public List<Object> getWpTerm() {
        return wpTerm;
    }

    public void setWpTerm(List<Object> wpTerm) {
        this.wpTerm = wpTerm;
    }

    public List<Object> getCuries() {
        return curies;
    }

    public void setCuries(List<Object> curies) {
        this.curies = curies;
    }

}
