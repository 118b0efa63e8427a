package info.calraro.service.network.events;

/**
 * wifi shutdown step of the scan phase
 */
public class SPWifiShutdownStep {
}
