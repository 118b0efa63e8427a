package info.calraro.service.network.events;

/**
 * on the stage of "as wifi phase", connecting to an ap
 */
public class AWPConnectingAP {
}
