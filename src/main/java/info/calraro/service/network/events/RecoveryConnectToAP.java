package info.calraro.service.network.events;

/**
 * recovery by connecting to ap
 */
public class RecoveryConnectToAP {
}
