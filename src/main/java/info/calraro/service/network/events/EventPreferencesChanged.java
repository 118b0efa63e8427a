package info.calraro.service.network.events;

/**
 * preferences changed
 */
public class EventPreferencesChanged {
}
