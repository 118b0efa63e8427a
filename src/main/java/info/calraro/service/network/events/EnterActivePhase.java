package info.calraro.service.network.events;

/**
 * enter active phase event
 */
public class EnterActivePhase {
}
