/*
 * Declares no fields or methods; an instance carries only its type.
 */
package info.calraro.service.database.event;

public class LogoutEvent {
}
