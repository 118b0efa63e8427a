/*
 * Named group of images with a count and selection flag.
 */
package com.bellebex.picture.model;

import java.util.List;

public class ImageBucket {
    public int imageCount = 0;
    public String bucketName;
    public boolean selected = false;
    public List<ImageItem> images;
}
