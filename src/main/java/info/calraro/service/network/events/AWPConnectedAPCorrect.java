package info.calraro.service.network.events;

/**
 * on the stage of "as wifi phase", the connected ap is the correct one
 */
public class AWPConnectedAPCorrect {
}
