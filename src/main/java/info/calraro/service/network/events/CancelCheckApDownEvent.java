package info.calraro.service.network.events;

/**
 * cancel checking ap down
 */
public class CancelCheckApDownEvent {
}
