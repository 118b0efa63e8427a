package info.calraro.service.network.events;

/**
 * configure wifi on
 */
public class ConfigureWifiOnEvent {
}
