package info.calraro.service.network.events;

/**
 * one loop finished from Server Listening Layer
 */
public class SLOneLoopFinishedToNet {
}
