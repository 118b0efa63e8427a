package info.calraro.service.network.events;

/**
 * enter AS AP phase event
 */
public class EnterAsAPPhase {
}
