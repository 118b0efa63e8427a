package com.bellebex.main.pull.library.util;

/**
 * Checks the strings the lists read before they use them: a user id or a picture path is usable
 * when it is neither null nor blank.
 */
public class ImageFileChecker {

    public static boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static boolean isValidUserId(String userId) {
        return isValid(userId);
    }

    public static boolean isValidPath(String path) {
        return isValid(path);
    }

    public static boolean isImageFile(String path) {
        return isValid(path);
    }
}
