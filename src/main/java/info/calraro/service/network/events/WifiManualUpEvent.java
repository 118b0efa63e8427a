package info.calraro.service.network.events;

/**
 * wifi manual startup
 */
public class WifiManualUpEvent {
}
