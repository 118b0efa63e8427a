package info.calraro.service.network.events;

/**
 * event check AP down
 */
public class EnterCheckAPDownEvent {
}
