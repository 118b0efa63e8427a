package info.calraro.support.misc;

/**
 * Declares no fields, methods or constructors beyond the implicit default one.
 */
public class PlaceholderP {
}
