package info.calraro.service.network.events;

/**
 * cancel checking ap up
 */
public class CancelCheckApUpEvent {
}
