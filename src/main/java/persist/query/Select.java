package persist.query;

import java.util.Iterator;

import persist.entity.PEntity;
import persist.query.filter.Filter;
import persist.relation.OrderedRelation;
import persist.relation.PRelation;

public interface Select<T extends PEntity> {

	public <R extends PRelation> Select<T> traverse(Class<R> relationClass);

	public <R extends PRelation<U, ?>, U extends PEntity> Select<T> traverseFrom(Class<R> relationClass, U startingPoint);

	public <R extends PRelation<?, U>, U extends PEntity> Select<T> traverseTo(Class<R> relationClass, U endPoint);

	public <R extends OrderedRelation> Select<T> traverse(Class<R> relationClass, int index);

	/**
	 * Adds <tt>filter</tt> to this <tt>Select</tt>.
	 * 
	 * @param filter
	 * @return this <tt>Select</tt>.
	 */
	public Select<T> where(Filter<? extends PEntity> filter);

	/**
	 * Selects distinct instances of type <tt>T</tt> in the result of this query.
	 * 
	 * If <tt>distinct()</tt> is not called, all instances are returned in the result of this query.
	 * 
	 * @return this <tt>Select</tt>.
	 */
	public Select<T> distinct();

	/**
	 * Rolls back <tt>distinct()</tt> by selecting instances of type <tt>T</tt> in the result of
	 * this query.
	 * 
	 * @return this <tt>Select</tt>.
	 */
	public Select<T> indistinct();

	public T singleResult();

	public Iterator<T> listResults();

	/**
	 * Get a subset of the entities in the result.
	 * 
	 * @param firstElement
	 * @param numberOfElements
	 * @return
	 */
	public Iterator<T> listResults(int firstElement, int numberOfElements);

	public long count();
}
