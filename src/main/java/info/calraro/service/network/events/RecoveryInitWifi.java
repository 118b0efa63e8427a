package info.calraro.service.network.events;

/**
 * recovery by initializing wifi
 */
public class RecoveryInitWifi {
}
