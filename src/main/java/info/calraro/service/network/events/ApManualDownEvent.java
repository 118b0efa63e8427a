package info.calraro.service.network.events;

/**
 * ap manual shutdown
 */
public class ApManualDownEvent {
}
