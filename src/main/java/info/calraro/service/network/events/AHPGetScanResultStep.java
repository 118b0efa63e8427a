package info.calraro.service.network.events;

/**
 * get scan result step of the as host phase
 */
public class AHPGetScanResultStep {
}
