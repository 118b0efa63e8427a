package info.calraro.service.network.events;

/**
 * as AP shutdown success
 */
public class APDownSuccessEvent {
}
