/*
 * Fluent builder contract for insertion queries. entity() starts a chain of entities, which can be
 * tagged with foreign keys given as a relation class and a target entity. relation() starts a
 * chain of links between two entities. Each chain ends with execute().
 */
package persist.query;

import persist.entity.PEntity;
import persist.relation.OrderedRelation;
import persist.relation.PRelation;

public interface Insert {

	public InsertRelation relation(PEntity entity1, Class<? extends PRelation> relationClass, PEntity entity2);

	/**
	 * Accepts only OrderedRelation subclasses and takes an int index alongside the two entities.
	 */
	public InsertRelation relation(PEntity entity1, Class<? extends OrderedRelation> relationClass, PEntity entity2, int index);

	public InsertEntity entity(PEntity entity);

	public interface InsertEntity {

		public InsertEntity entity(PEntity entity);

		public InsertEntity foreignKey(Class<? extends PRelation> relationClass, PEntity foreignEntity);

		/**
		 * Executes the insertion query.
		 */
		public void execute();
	}

	public interface InsertRelation {

		public InsertRelation relation(PEntity entity1, Class<? extends PRelation> relationClass, PEntity entity2);

		public InsertRelation relation(PEntity entity1, Class<? extends OrderedRelation> relationClass, PEntity entity2, int index);

		/**
		 * Executes the insertion query.
		 */
		public void execute();
	}
}
