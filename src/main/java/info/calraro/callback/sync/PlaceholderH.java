/*
 * Declares an empty class with no fields or methods.
 */
package info.calraro.callback.sync;

public class PlaceholderH {
}
