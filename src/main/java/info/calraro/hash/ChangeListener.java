package info.calraro.hash;

// Used together with Subscribable

// The ChangeListener interface specifies the method or methods to be implemented by an event sink.
// Typically there will be one method signature declared in the interface however multiple update()
// methods could be declared if there are different types of changes to be reported to the event
// sink.

public interface ChangeListener {

    /**
     * Nothing in the signature rules out a null arg, so implementations should allow for one.
     */
    public void update(Subscribable subject, Object arg);

}
