/*
 * A PersistenceException subtype built from a message or a cause, or with a fixed default message
 * when given neither.
 */
package persist.query;

import persist.core.PersistenceException;

public class CreationException extends PersistenceException {

	public CreationException() {
		super("Cause of CreationException unknown.");
	}

	public CreationException(String msg) {
		super(msg);
	}

	public CreationException(Throwable cause) {
		super(cause);
	}
}
