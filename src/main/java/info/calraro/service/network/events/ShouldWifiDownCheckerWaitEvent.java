package info.calraro.service.network.events;

/**
 * wifi is turn on , we must wait for turn off
 */
public class ShouldWifiDownCheckerWaitEvent {


}
