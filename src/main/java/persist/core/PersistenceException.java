/*
 * Unchecked exception that the persistence framework raises, built from a message, an underlying
 * cause, or neither.
 */
package persist.core;

/**
 * An exception thrown by the persistence framework
 */
public class PersistenceException extends RuntimeException {

    public PersistenceException() {
        super("Cause of PersistenceException unknown.");
    }

    public PersistenceException(String msg) {
        super(msg);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

}
