package info.calraro.service.network.events;

/**
 * wifi disconnected
 */
public class EventWifiDisconnected {
}
