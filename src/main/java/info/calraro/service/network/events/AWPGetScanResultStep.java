package info.calraro.service.network.events;

/**
 * get scan result step of the as wifi phase
 */
public class AWPGetScanResultStep {
}
