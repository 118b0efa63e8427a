package info.calraro.service.network.events;

/**
 * one loop finished
 */
public class CSOneLoopFinishedToNet {
}
