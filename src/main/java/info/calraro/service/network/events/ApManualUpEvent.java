package info.calraro.service.network.events;

/**
 * ap manual startup
 */
public class ApManualUpEvent {
}
