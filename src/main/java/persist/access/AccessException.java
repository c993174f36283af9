package persist.access;

import persist.core.PersistenceException;

/**
 * Exception used by Persistence when UserSession privileges prohibit an operation
 */
public class AccessException extends PersistenceException {

    public AccessException() {
        super("Cause of AccessException unknown.");
    }

    public AccessException(String msg) {
        super(msg);
    }

    public AccessException(Throwable cause) {
        super(cause);
    }

}
