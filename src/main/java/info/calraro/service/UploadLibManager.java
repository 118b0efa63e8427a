/*
 * Holds one static entry point, insertUploadLib, which takes a source string.
 */
package info.calraro.service;

public class UploadLibManager {
    public static void insertUploadLib(String src) {



    }
}
