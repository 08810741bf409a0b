package com.calnelix.htmleditor.model;

import com.calnelix.model.media.Media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a publish has uploaded so far: the main image and the extra images, so a retry resumes
 * after them.
 */
public class UploadProgress implements Serializable {

    /**
     * Null until the main image has been uploaded.
     */
    private Media media;
    /**
     * Starts empty and has no setter: the extra images are added through the list that getMedias
     * returns.
     */
    private List<Media> medias = new ArrayList<>();

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public List<Media> getMedias() {
        return medias;
    }
}
