package info.calraro.service.network.events;

/**
 * start enabling wifi
 */
@Deprecated
public class StartWifiEnableEvent {
}
