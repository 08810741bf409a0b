/*
 * Gson model whose nested classes mirror the JSON: id, guid.rendered, and
 * media_details.sizes.large, which Large splits into width, height and source_url. Reaching the
 * large URL takes a chain of getters, and any link in that chain is null when the server leaves
 * out that level.
 */
package com.calnelix.model.media;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for an uploaded media item as the WordPress media endpoint returns it.
 */
public class Media implements Serializable {

    /**
     * A boxed Integer, so it is null until a reply has been parsed into it.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("guid")
    @Expose
    private Guid guid;
    @SerializedName("media_details")
    @Expose
    private MediaDetails mediaDetails;

    public Integer getId() {
        return id;
    }

    public Guid getGuid() {
        return guid;
    }

    public MediaDetails getMediaDetails() {
        return mediaDetails;
    }

    /**
     * Static nested classes, so each can be built without an enclosing Media.
     */
    public static class Guid implements Serializable {

        @SerializedName("rendered")
        @Expose
        private String rendered;

        public String getRendered() {
            return rendered;
        }
    }

    public static class MediaDetails implements Serializable {

        @SerializedName("sizes")
        @Expose
        private Sizes sizes;

        public Sizes getSizes() {
            return sizes;
        }
    }

    public static class Sizes implements Serializable {

        @SerializedName("large")
        @Expose
        private Large large;

        public Large getLarge() {
            return large;
        }
    }
}
