package info.calraro.service.network.events;

/**
 * router manual connection
 */
public class RouterManualConnEvent {
}
