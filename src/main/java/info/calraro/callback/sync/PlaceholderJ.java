/*
 * Declares an empty class, marked deprecated, with no fields or methods.
 */
package info.calraro.callback.sync;

@Deprecated
public class PlaceholderJ {
}
