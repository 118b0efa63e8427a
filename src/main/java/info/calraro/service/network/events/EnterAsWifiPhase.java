package info.calraro.service.network.events;

/**
 * enter AS WIFI phase event
 */
public class EnterAsWifiPhase {

}
