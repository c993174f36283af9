/*
 * A PersistenceException subtype built from a message or a cause, or with a fixed default message
 * when given neither.
 */
package persist.query;

import persist.core.PersistenceException;

public class ModificationException extends PersistenceException {

	public ModificationException() {
		super("Cause of ModificationException unknown.");
	}

	public ModificationException(String msg) {
		super(msg);
	}

	public ModificationException(Throwable cause) {
		super(cause);
	}
}
