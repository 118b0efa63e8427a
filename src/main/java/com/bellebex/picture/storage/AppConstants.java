/*
 * Shared constants, including the default limit of four images per selection.
 */
package com.bellebex.picture.storage;

public class AppConstants {
    public static final String APP_NAME = "myApp";

    public static final int MAX_IMAGE_COUNT = 4;

    public static final String TEMP_IMAGES_PREF_KEY = "pref_temp_images";
}
