package info.calraro.service.network.events;

/**
 * init network state
 */
public class EventNSInitNetworkState {
}
