package info.calraro.service.network.events;

/**
 * network service stop
 */
public class NetServiceStopNEvent {
}
