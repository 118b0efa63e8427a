package info.calraro.service.network;

/**
 * Holds only nested enums; it has no fields or methods of its own.
 */
public class NetworkCommon {

    /**
     * states of wifi
     */
    public enum WifiState {
        /**
         * Declaration order fixes ordinal(), so add new states at the end if ordinals are stored
         * or compared.
         */
        WIFI_BLOCKED, WIFI_ON, WIFI_OFF, WIFI_IDLE, WIFI_IGNORE
    }

    /**
     * phases of the network service
     */
    public enum NetworkServicePhase {
        /**
         * we need connect to Internet
         */
        NEED_INTERNET,

        /**
         * we need connect to WiFi AP
         */
        NEED_WIFI,

        /**
         * phase is scan
         */
        SCAN_PHASE,


        /**
         * working as wifi client
         */
        AS_WIFI_PHASE,

        /**
         * working as AP
         */
        AS_AP_PHASE,

        /**
         * working as host
         */
        AS_HOST_PHASE
    }

    /**
     * Prefixes SP, AWP, AAP and AHP group steps for SCAN_PHASE, AS_WIFI_PHASE, AS_AP_PHASE and
     * AS_HOST_PHASE; NEED_INTERNET and NEED_WIFI have no steps here. Reordering constants changes
     * ordinal() and compareTo results.
     */
    public enum NetworkOperateStep {
        /**
         * ScanPhase steps
         *
         *
         * enable Wifi
         */
        SP_PREPARE_WIFI_ON,

        /**
         * start up wifi manually
         */
        SP_STARTUP_WIFI_MANUAL,


        /**
         * shut down wifi manually
         */
        SP_STARTDOWN_WIFI_MANUAL,

        /**
         * do scan
         */
        SP_DO_SCAN_AP,

        /**
         * get scan results
         */
        SP_GET_SCAN_RESULTS,

        /**
         * determine next phase, jump to wifi or AP
         */
        SP_DETERMINE_NEXT_PHASE,

        /**
         * AS_WIFI_PHASE steps
         * select an ap
         */
        AWP_SELECT_AP,

        /**
         * connecting to the ap
         */
        AWP_CONNECTING_AP,

        /**
         * as wifi connect to an exist wifi ap success
         */
        AWP_CONNECTED_AP_SUCCESS,

        /**
         * AS_AP_PHASE steps
         * start up ap
         */
        AAP_STARTUP_AP,

        /**
         * waiting for ap startup
         */
        AAP_STARTUP_AP_WAITING,

        /**
         * ap startup in manual mode
         */
        AAP_STARTUP_AP_MANUAL,

        /**
         * ap startup successfully
         */
        AAP_STARTUP_AP_SUCCESS,

        /**
         * shut down ap
         */
        AAP_SHUTDOWN_AP,

        /**
         * waiting for ap shutdown
         */
        AAP_SHUTDOWN_AP_WAITING,

        /**
         * ap shutdown in manual mode
         */
        AAP_SHUTDOWN_AP_MANUAL,

        /**
         * ap shutdown successfully
         */
        AAP_SHUTDOWN_AP_SUCCESS,

        /**
         * AS_HOST_PHASE steps
         * internet available
         */
        AHP_INTERNET,


        /**
         * no internet
         */
        AHP_NO_INTERNET,

        /**
         * internet set manually
         */
        AHP_MANUAL_INTERNET
    }
}
