/*
 * Pairs a query's result value with the ModelEntity that describes its type.
 */
package persist.query;

import persist.core.model.ModelEntity;

public interface QueryResult<T> {

	public T getResult();

	public ModelEntity getType();
}
