/*
 * Declares no fields or methods; an instance carries only its type.
 */
package info.calraro.hash.event;

public class NetworkDisconnectedEvent {
}
