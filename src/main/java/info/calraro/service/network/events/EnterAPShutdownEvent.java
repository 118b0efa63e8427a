package info.calraro.service.network.events;

/**
 * EnterAPShutdown event
 */
public class EnterAPShutdownEvent {
}
