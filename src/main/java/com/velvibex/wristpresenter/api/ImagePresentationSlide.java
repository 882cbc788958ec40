/*
 * Carries the three Drive file fields an image slide needs: the title used for sorting, the
 * download URL used for fetching, and the thumbnail link. They are copied once at construction.
 * The class is Serializable.
 */
package com.velvibex.wristpresenter.api;

import com.google.api.services.drive.model.File;

import java.io.Serializable;

public class ImagePresentationSlide implements Serializable {
    String url;
    String title;
    String thumbnailLink;

    public ImagePresentationSlide(File file) {
        title = file.getTitle();
        url = file.getDownloadUrl();
        thumbnailLink = file.getThumbnailLink();
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }
}
