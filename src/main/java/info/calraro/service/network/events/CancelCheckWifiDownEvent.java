package info.calraro.service.network.events;

/**
 * cancel checking wifi down
 */
public class CancelCheckWifiDownEvent {
}
