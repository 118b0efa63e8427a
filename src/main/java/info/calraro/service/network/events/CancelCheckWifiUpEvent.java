package info.calraro.service.network.events;

/**
 * cancel checking wifi up
 */
public class CancelCheckWifiUpEvent {
}
