package info.calraro.service.network.events;

/**
 * wifi is turn off , we must wait for wifi up
 */
public class ShouldWifiUpCheckerWaitEvent {
}
