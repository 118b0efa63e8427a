package info.calraro.hash;

// Used together with ChangeListener

public interface Subscribable {

    /**
     * The interface does not say whether adding the same listener twice keeps one or two entries.
     */
    public void addObserver2(ChangeListener listener);

    public void removeObserver(ChangeListener listener);

}
