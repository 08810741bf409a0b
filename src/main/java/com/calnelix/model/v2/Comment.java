/*
 * Read-only Gson model of a v2 comment. It holds the ids of the comment and of its post, the
 * author's name and avatar URLs, the status, and the optional embedded block. Embedded, Up and
 * Title are static nested classes that follow the JSON path _embedded.up[i].title.rendered down to
 * the title of the parent post.
 */
package com.calnelix.model.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for a comment of the WordPress v2 API. With "_embed" the reply carries the post the
 * comment belongs to under "_embedded.up".
 */
public class Comment implements Serializable
{

    /**
     * Primitive longs, so a missing id or post reads as 0.
     */
    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("post")
    @Expose
    private long post;
    @SerializedName("author_name")
    @Expose
    private String authorName;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("author_avatar_urls")
    @Expose
    private AuthorAvatarUrls authorAvatarUrls;
    /**
     * Null when the reply has no "_embedded" key, so callers must check it before walking down to
     * the post title.
     */
    @SerializedName("_embedded")
    @Expose
    private Embedded embedded;

    public long getId() {
        return id;
    }

    public long getPost() {
        return post;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getStatus() {
        return status;
    }

    public AuthorAvatarUrls getAuthorAvatarUrls() {
        return authorAvatarUrls;
    }

    public Embedded getEmbedded() {
        return embedded;
    }

    public static class Embedded implements Serializable {

        /**
         * Held as a list because the JSON gives an array there; the title is read from an element
         * of it, so an empty list yields no title.
         */
        @SerializedName("up")
        @Expose
        private List<Up> up;

        public List<Up> getUp() {
            return up;
        }
    }

    public static class Up implements Serializable {

        @SerializedName("title")
        @Expose
        private Title title;

        public Title getTitle() {
            return title;
        }
    }

    public static class Title implements Serializable {

        /**
         * The rendered form of the title, which may contain HTML entities rather than plain text.
         */
        @SerializedName("rendered")
        @Expose
        private String rendered;

        public String getRendered() {
            return rendered;
        }
    }
}
