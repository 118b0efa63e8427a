/*
 * Holds one image's id, thumbnail and source paths, and a selection flag. It is Serializable so
 * that lists of it can travel as intent extras between the chooser and zoom screens.
 */
package com.bellebex.picture.model;

import java.io.Serializable;

public class ImageItem implements Serializable {
    /**
     * A fixed serialization id keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = -7188270558443739436L;
    public String imageId;
    public String thumbnailPath;
    public String sourcePath;
    public boolean selected = false;

    public ImageItem() {
    }

    public ImageItem(String sourcePath, String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
        this.sourcePath = sourcePath;
    }

    @Override
    public String toString() {
        return "ImageItem{" +
                "imageId='" + imageId + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", sourcePath='" + sourcePath + '\'' +
                ", isSelected=" + selected +
                '}';
    }
}
