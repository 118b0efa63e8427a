/*
 * An empty class, so every instance is interchangeable with another.
 */
package info.calraro.service.database.events;

public class FillUploadFilesDBEvent {
}
