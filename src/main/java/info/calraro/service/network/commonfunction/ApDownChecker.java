/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package info.calraro.service.network.commonfunction;

public class ApDownChecker {
}
