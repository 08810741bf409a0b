/*
 * Gson model for a post's featured image. It holds the "guid" string and a nested attachment_meta
 * object whose "sizes" entry is read through Sizes.
 */
package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Featured_image implements Serializable {

    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("attachment_meta")
    @Expose
    private Attachment_meta attachment_meta;

    public String getGuid() {
        return guid;
    }

    public Attachment_meta getAttachment_meta() {
        return attachment_meta;
    }

    /**
     * Static, so it can be built on its own without an enclosing Featured_image.
     */
    public static class Attachment_meta implements Serializable {

        @SerializedName("sizes")
        @Expose
        private Sizes sizes;

        public Sizes getSizes() {
            return sizes;
        }
    }
}
