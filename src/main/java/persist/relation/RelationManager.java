/*
 * Declares the operations a relation provider offers, one family per cardinality, one-to-one (11),
 * one-to-many (1M), many-to-one (M1) and many-to-many (MM), covering finds, inserts, existence
 * checks, removals and counts. Each relation type is passed as a Class token, which also binds the
 * entity types at compile time. T is the from-side entity and U the to-side one: findFrom methods
 * take a to-side entity and yield from-side results, findTo methods the reverse. Ordered relation
 * types add overloads that address one position by an int index.
 */
package persist.relation;

import java.util.Iterator;

import persist.entity.PEntity;
import persist.query.filter.Filter;

/**
 * RelationManager is the generic relation manager interface. Relation
 *  providers implement it to find, insert, check, remove and count the
 *  relations between persistence objects.
 *
 */
public interface RelationManager {
	
	/**
	 * Single-valued lookups are declared only for the side that has at most one partner: the from
	 * end of a one-to-many, the to end of a many-to-one, and both ends of a one-to-one.
	 */
	public <T extends PEntity, U extends PEntity, V extends Relation1M>
		T findFrom1M(Class<V> relType, U entity);
	
	public <T extends PEntity, U extends PEntity, V extends RelationM1>
		U findToM1(Class<V> relType, T entity);
	
	public <T extends PEntity, U extends PEntity, V extends Relation11>
		T findFrom11(Class<V> relType, U entity);
	
	public <T extends PEntity, U extends PEntity, V extends Relation11>
		U findTo11(Class<V> relType, T entity);
	
	/**
	 * Multi-valued lookups return an Iterator over the matching side, narrowed by a Filter on the
	 * result type.
	 */
	public <T extends PEntity, U extends PEntity, V extends RelationM1>
		Iterator<T> findFromM1(Class<V> relType, U entity, Filter<T> filter);
	
	public <T extends PEntity, U extends PEntity, V extends Relation1M>
		Iterator<U> findTo1M(Class<V> relType, T entity, Filter<U> filter);

	public <T extends PEntity, U extends PEntity, V extends RelationMM>
		Iterator<T> findFromMM(Class<V> relType, U entity, Filter<T> filter);
	
	public <T extends PEntity, U extends PEntity, V extends RelationMM>
		Iterator<U> findToMM(Class<V> relType, T entity, Filter<U> filter);
	
	/**
	 * Paged variants of the filtered lookups; offset and limit select a window of the results.
	 */
	public <T extends PEntity, U extends PEntity, V extends RelationM1>
		Iterator<T> findFromM1(Class<V> relType, U entity, Filter<T> filter, int offset, int limit);
	
	public <T extends PEntity, U extends PEntity, V extends Relation1M>
		Iterator<U> findTo1M(Class<V> relType, T entity, Filter<U> filter, int offset, int limit);

	public <T extends PEntity, U extends PEntity, V extends RelationMM>
		Iterator<T> findFromMM(Class<V> relType, U entity, Filter<T> filter, int offset, int limit);
	
	public <T extends PEntity, U extends PEntity, V extends RelationMM>
		Iterator<U> findToMM(Class<V> relType, T entity, Filter<U> filter, int offset, int limit);
	
	/**
	 * Index lookups require an ordered relation type and return the single entity at that
	 * position.
	 */
	public <T extends PEntity, U extends PEntity, V extends OrderedRelationM1>
		T findFromM1(Class<V> relType, U entity, int index);
	
	public <T extends PEntity, U extends PEntity, V extends OrderedRelation1M>
		U findTo1M(Class<V> relType, T entity, int index);

	public <T extends PEntity, U extends PEntity, V extends OrderedRelationMM>
		T findFromMM(Class<V> relType, U entity, int index);
	
	public <T extends PEntity, U extends PEntity, V extends OrderedRelationMM>
		U findToMM(Class<V> relType, T entity, int index);
	
	/**
	 * Inserts link entityT on the from side to entityU on the to side.
	 */
	public <T extends PEntity, U extends PEntity, V extends RelationM1>
		void insertM1(Class<V> relType, T entityT, U entityU);

	public <T extends PEntity, U extends PEntity, V extends Relation11>
		void insert11(Class<V> relType, T entityT, U entityU);
	
	public <T extends PEntity, U extends PEntity, V extends Relation1M>
		void insert1M(Class<V> relType, T entityT, U entityU);

	public <T extends PEntity, U extends PEntity, V extends RelationMM>
		void insertMM(Class<V> relType, T entityT, U entityU);
	
	/**
	 * Ordered inserts also give the position the new link takes.
	 */
	public <T extends PEntity, U extends PEntity, V extends OrderedRelationM1>
		void insertM1(Class<V> relType, T entityT, U entityU, int index);

	public <T extends PEntity, U extends PEntity, V extends OrderedRelation1M>
		void insert1M(Class<V> relType, T entityT, U entityU, int index);

	public <T extends PEntity, U extends PEntity, V extends OrderedRelationMM>
		void insertMM(Class<V> relType, T entityT, U entityU, int index);
	
	/**
	 * Existence checks take both ends in from, to order.
	 */
	public <T extends PEntity, U extends PEntity, V extends RelationM1>
		boolean existsM1(Class<V> relType, T from, U to);
	
	public <T extends PEntity, U extends PEntity, V extends Relation11>
		boolean exists11(Class<V> relType, T from, U to);

	public <T extends PEntity, U extends PEntity, V extends Relation1M>
		boolean exists1M(Class<V> relType, T from, U to);

	public <T extends PEntity, U extends PEntity, V extends RelationMM>
		boolean existsMM(Class<V> relType, T from, U to);
		
	/**
	 * Single-entity removals are declared for the cardinalities where one entity identifies the
	 * link; many-to-many removal takes both ends.
	 */
	public <T extends PEntity, V extends Relation11>
		void remove11(Class<V> relType, T entity);

	public <T extends PEntity, V extends RelationM1>
		void removeM1(Class<V> relType, T entity);
	
	public <U extends PEntity, V extends Relation1M>
		void remove1M(Class<V> relType, U entity);
	
	public <T extends PEntity, U extends PEntity, V extends RelationMM>
		void removeMM(Class<V> relType, T entityT, U entityU);

	/**
	 * Ordered removals address a link by one entity and an index; many-to-many splits into
	 * removeFromMM, given a to-side entity, and removeToMM, given a from-side entity.
	 */
	public <U extends PEntity, V extends OrderedRelationM1>
		void removeM1(Class<V> relType, U entity, int index);
	
	public <T extends PEntity, V extends OrderedRelation1M>
		void remove1M(Class<V> relType, T entity, int index);
	
	public <U extends PEntity, V extends OrderedRelationMM>
		void removeFromMM(Class<V> relType, U entityU, int index);

	public <T extends PEntity, V extends OrderedRelationMM>
		void removeToMM(Class<V> relType, T entityT, int index);
	
	/**
	 * Counts mirror the filtered multi-valued lookups and return a long instead of an iterator.
	 */
	public <T extends PEntity, U extends PEntity, V extends RelationM1>
		long countFromM1(Class<V> relType, U entity, Filter<T> filter);

	public <T extends PEntity, U extends PEntity, V extends Relation1M>
		long countTo1M(Class<V> relType, T entity, Filter<U> filter);

	public <T extends PEntity, U extends PEntity, V extends RelationMM>
		long countFromMM(Class<V> relType, U entity, Filter<T> filter);

	public <T extends PEntity, U extends PEntity, V extends RelationMM>
		long countToMM(Class<V> relType, T entity, Filter<U> filter);
}
