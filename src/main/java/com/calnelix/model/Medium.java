/*
 * Gson model carrying a single "url" string parsed from JSON.
 */
package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Medium implements Serializable {

    @SerializedName("url")
    @Expose
    private String url;
}
