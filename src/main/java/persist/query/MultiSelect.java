/*
 * Query contract over joined relation classes narrowed by entity filters. Each result row is a
 * PEntity array, fetched as a single row or iterated.
 */
package persist.query;

import java.util.Iterator;

import persist.entity.PEntity;
import persist.query.filter.Filter;
import persist.relation.PRelation;

public interface MultiSelect {

	public <R extends PRelation> MultiSelect join(Class<R> relationClass);

	public MultiSelect where(Filter<? extends PEntity> filter);

	public PEntity[] singleResult();

	public Iterator<PEntity[]> listResults();
}
