/*
 * Turns each JSON-style map in a query result into an entity, one at a time as the caller
 * iterates. hasNext builds the next entity ahead of time and caches it in next, and next hands the
 * cached entity out and clears the cache. A null result gives an empty iterator, and any build
 * failure is rethrown as QueryException.
 */
package persist.query.json;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import persist.entity.PEntity;
import persist.entity.build.json.EntityBuilderJSON;
import persist.query.QueryException;

public class PersistenceIteratorJSON<T extends PEntity> implements Iterator<T> {

	private final Iterator<Map<String, Object>> results;
	private final EntityBuilderJSON<T> builder;
	private	T next;


	public PersistenceIteratorJSON(QueryResultJSON result) {
		if (result != null) {
			results = result.getResult().iterator();
			builder = new EntityBuilderJSON<>(result.getType());
		} else {
			results = null;
			builder = null;
		}

		this.next = null;

	}

	@Override
	public boolean hasNext() {
		try {
			// A cached entity is returned first, so repeated hasNext calls do not consume extra
			// rows.
			if (next != null) return true;
			else if (results != null && results.hasNext()) {
				next	= builder.build(results.next());
				return true;
			} else return false;
		}
		catch (Exception ex) {
			throw new QueryException(ex);
		}
	}

	@Override
	public T next() {

		if (hasNext()) {
			T obj = next;
			next = null;
			return obj;
		} else throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove is not supported at this time.");
	}



}
