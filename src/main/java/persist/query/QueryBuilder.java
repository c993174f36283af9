package persist.query;

import persist.entity.PEntity;

public interface QueryBuilder {

	public MultiSelect select(Class<? extends PEntity>... entityClasses);
	
	/**
	 * Creates and returns a new <tt>Select</tt> query object for entities of type <tt>T</tt>.
	 * 
	 * <tt>T</tt> must be an sub-interface of {@link PEntity}.
	 * 
	 * @param <T> the type of the result of the query.
	 * @param entityClass type held in the result of this query.
	 * @return a new <tt>Select</tt> query object for entities of type <tt>T</tt>.
	 */
	public <T extends PEntity> Select<T> select(Class<T> entityClass);

	/**
	 * Creates and returns a new <tt>Select</tt> query object for entities of type <tt>T</tt> using
	 * the entity alias <tt>alias</tt>.
	 * 
	 * <tt>T</tt> must be an sub-interface of {@link PEntity}.
	 * 
	 * @param <T> the type of the result of the query.
	 * @param entityClass type held in the result of this query.
	 * @param alias an alias for the entity used in this query.
	 * @return a new <tt>Select</tt> query object for entities of type <tt>T</tt>.
	 */
	public <T extends PEntity> Select<T> select(Class<T> entityClass, String alias);

	/**
	 * Creates and returns a new <tt>Insert</tt> query object used to insert entities and relations.
	 * 
	 * @return a new <tt>Insert</tt> query object used to insert entities and relations.
	 */
	public Insert insert();

	/**
	 * Creates and returns a new <tt>Update</tt> query object used to update entities of type
	 * <tt>T</tt>.
	 * 
	 * <tt>T</tt> must be an sub-interface of {@link PEntity}.
	 * 
	 * @param <T> the type of the updated entities.
	 * @param entityClass the type of the updated entities.
	 * @return a new <tt>Update</tt> query object used to update entities of type <tt>T</tt>.
	 */
	public <T extends PEntity> Update<T> update(Class<T> entityClass);

	/**
	 * Creates and returns a new <tt>Delete</tt> query object used to delete entities and relations.
	 * 
	 * @return a new <tt>Delete</tt> query object used to delete entities and relations.
	 */
	public Delete delete();
}
