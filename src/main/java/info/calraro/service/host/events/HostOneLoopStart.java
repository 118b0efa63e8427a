/*
 * Declares an empty class, marked deprecated, with no fields or methods.
 */
package info.calraro.service.host.events;

@Deprecated
public class HostOneLoopStart {
}
