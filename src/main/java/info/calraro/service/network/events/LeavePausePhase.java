package info.calraro.service.network.events;

/**
 * leave pause phase
 */
public class LeavePausePhase {
}
