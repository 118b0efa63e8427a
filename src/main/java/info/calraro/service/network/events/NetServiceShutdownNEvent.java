package info.calraro.service.network.events;

/**
 * network service shutdown
 */
public class NetServiceShutdownNEvent {
}
