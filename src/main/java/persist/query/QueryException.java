/*
 * A PersistenceException subtype built from a message or a cause, or with a fixed default message
 * when given neither.
 */
package persist.query;

import persist.core.PersistenceException;

public class QueryException extends PersistenceException {

	public QueryException() {
		super("Cause of FilterException unknown.");
	}

	public QueryException(String msg) {
		super(msg);
	}

	public QueryException(Throwable cause) {
		super(cause);
	}
}
