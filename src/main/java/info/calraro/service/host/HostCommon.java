/*
 * Declares an empty public class with no fields or methods.
 */
package info.calraro.service.host;

public class HostCommon {
}
