package com.lorrevan.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wraps the JSON recs array as a list of Rec, and stays null when that key is missing.
 */
public class RelatedPostorAd {

    @SerializedName("recs")
    @Expose
    private List<Rec> recs = null;

    public List<Rec> getRecs() {
        return recs;
    }

}
