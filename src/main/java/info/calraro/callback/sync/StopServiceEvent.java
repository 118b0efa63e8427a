/*
 * Declares no fields or methods; an instance carries only its type.
 */
package info.calraro.callback.sync;

public class StopServiceEvent {
}
