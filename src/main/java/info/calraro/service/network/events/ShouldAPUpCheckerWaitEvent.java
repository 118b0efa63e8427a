package info.calraro.service.network.events;

/**
 * ap is turn off , we must wait for ap up
 */
public class ShouldAPUpCheckerWaitEvent {
}
