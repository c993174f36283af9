/*
 * Fluent update query on one entity type: pick an entity or a filter, set string attribute values,
 * then call execute().
 */
package persist.query;

import persist.entity.PEntity;
import persist.query.filter.Filter;

public interface Update<T extends PEntity> {

	public Update<T> entity(T entity);

	public Update<T> set(String attribute, String value);

	public Update<T> where(Filter<T> filter);

	/**
	 * Executes the update query.
	 */
	public void execute();
}
