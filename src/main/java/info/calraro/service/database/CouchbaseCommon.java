/*
 * Shared constants for the database layer: the SPLIT_TITLE enum, directory names for app images
 * and for internal and external shipment, batch limits of 6 for shipment uploads and light
 * distribution, and the names of the local and global databases.
 */
package info.calraro.service.database;

public class CouchbaseCommon {

    //shipment
    public static enum SPLIT_TITLE {
        IDENTITY, CARD, CARD_ACTIONS, HELLO, FRIEND;
    }

    //app-functional directory
    public static final String APP_IMAGE_DIR = "images";
    public static final String CARDPICS_DIR = "cardpics";
    public static final String BIGPHOTO_DIR = "bigphoto";

    //internal-shipment directory
    public static final String SHIP_UPLOAD_DIR = "shipupload";
    /**
     * This holds the same string as LIGHT_DISTRIBUTE_DIR, so the two constants compare equal.
     */
    public static final String SHIP_DOWNLOAD_DIR = "lightdistribute";
    public static final Integer SHIP_UPLOAD_CARDS_BATCH_MAX_NUM = 6;

    //external-shipment directory
    public static final String EX_DEFAULT_DIR = "exchange";
    public static final String LIGHT_DISTRIBUTE_DIR = "lightdistribute";
    public static final Integer LIGHT_DISTRIBUTE_FILES_MAX_NUM = 6;

    public static final String LOCAL_DATABASE_NAME = "ihello";
    public static final String GLOBAL_DATABASE_NAME = "allhello";

}
