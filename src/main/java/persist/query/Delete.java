package persist.query;

import persist.entity.PEntity;
import persist.query.filter.Filter;
import persist.relation.OrderedRelation1M;
import persist.relation.OrderedRelationM1;
import persist.relation.OrderedRelationMM;
import persist.relation.Relation1M;
import persist.relation.RelationM1;
import persist.relation.RelationMM;

public interface Delete {

	public DeleteEntity entity(PEntity entity);

	public DeleteEntity entity(Filter<? extends PEntity> filter);

	public DeleteRelation relation(PEntity entity1, Class<? extends RelationM1> relationClass);

	public DeleteRelation relation(Class<? extends Relation1M> relationClass, PEntity entity2);

	public DeleteRelation relation(PEntity entity1, Class<? extends RelationMM> relationClass, PEntity entity2);

	public DeleteRelation relation(Class<? extends OrderedRelationM1> relationClass, PEntity entity2, int index);

	public DeleteRelation relation(PEntity entity1, Class<? extends OrderedRelation1M> relationClass, int index);

	public DeleteRelation relation(PEntity entity1, Class<? extends OrderedRelationMM> relationClass, PEntity entity2, int index);

	public interface DeleteEntity {

		/**
		 * Adds a filter for <tt>entity</tt> to this <tt>DeleteEntity</tt> query.
		 * 
		 * @param entity
		 *            the entity to use in the filter for this query.
		 * @return this <tt>DeleteEntity</tt>.
		 */
		public DeleteEntity where(PEntity entity);

		/**
		 * Adds the given <tt>filter</tt> to this <tt>DeleteEntity</tt> query.
		 * 
		 * @param filter
		 *            the filter to apply to this query.
		 * @return this <tt>DeleteEntity</tt>.
		 */
		public DeleteEntity where(Filter<? extends PEntity> filter);

		/**
		 * Executes the deletion query.
		 */
		public void execute();
	}

	public interface DeleteRelation {

		public DeleteRelation relation(PEntity entity1, Class<? extends RelationM1> relationClass);

		public DeleteRelation relation(Class<? extends Relation1M> relationClass, PEntity entity2);

		public DeleteRelation relation(PEntity entity1, Class<? extends RelationMM> relationClass, PEntity entity2);

		public DeleteRelation relation(Class<? extends OrderedRelationM1> relationClass, PEntity entity2, int index);

		public DeleteRelation relation(PEntity entity1, Class<? extends OrderedRelation1M> relationClass, int index);

		public DeleteRelation relation(PEntity entity1, Class<? extends OrderedRelationMM> relationClass, PEntity entity2, int index);

		/**
		 * Executes the deletion query.
		 */
		public void execute();
	}
}
