package info.calraro.support.misc;

/**
 * Marked deprecated, and declares no fields, methods or explicit constructors.
 */
@Deprecated
public class PlaceholderL {
}
