package info.calraro.service.network.events;

/**
 * network service destroyed
 */
public class NetServiceDestroyNEvent {
}
