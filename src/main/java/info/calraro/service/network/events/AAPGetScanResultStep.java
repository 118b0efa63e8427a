package info.calraro.service.network.events;

/**
 * get scan result step of the as ap phase
 */
public class AAPGetScanResultStep {
}
