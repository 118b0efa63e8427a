package info.calraro.service.network.events;

/**
 * wifi manual shutdown.
 */
public class WifiManualDownEvent {
}
