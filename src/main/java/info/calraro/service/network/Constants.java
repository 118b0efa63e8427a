package info.calraro.service.network;

/**
 * Fields are not final, so any class can reassign a key at runtime; PREFS_PASSWORD and USER_PWD
 * hold the same string.
 */
public class Constants {

    /**
     * The name of SharedPreference file
     */
    public static String PREFS_KEY = "info.sample.autoap";

    /**
     * The wifi SSID
     */
    public static String PREFS_SSID = "ssid";

    /**
     * The wifi security status
     */
    public static String PREFS_SECURITY = "security";

    /**
     * The wifi password
     */
    public static String PREFS_PASSWORD = "password";

    /**
     * The reflect status
     */
    public static String PREFS_REFLECT_STATUS = "relection_status";

    /**
     * The user id
     */
    public static String USER_ID = "userId";

    /**
     * The calling user
     */
    public static String USER_CALLING = "userCalling";

    /**
     * password
     */
    public static String USER_PWD = "password";

    /**
     * Returns the argument unchanged, null included.
     */
    public static String getUserHuanXinId(String userId) {
        return userId;
    }
}
