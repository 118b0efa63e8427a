package info.calraro.service.network.events;

/**
 * online on the internet
 */
public class NIIsOnline {
}
