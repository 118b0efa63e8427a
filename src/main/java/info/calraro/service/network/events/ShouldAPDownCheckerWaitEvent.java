package info.calraro.service.network.events;

/**
 * ap is turn on , we must wait for turn off
 */
public class ShouldAPDownCheckerWaitEvent {
}
