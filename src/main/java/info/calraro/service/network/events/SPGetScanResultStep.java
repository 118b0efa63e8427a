package info.calraro.service.network.events;

/**
 * get scan results step of the scan phase
 */
public class SPGetScanResultStep {
}
