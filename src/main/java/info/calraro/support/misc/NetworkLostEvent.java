/*
 * Declares no fields or methods; an instance carries only its type.
 */
package info.calraro.support.misc;

public class NetworkLostEvent {
}
