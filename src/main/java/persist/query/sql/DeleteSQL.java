/*
 * Builds and runs SQL statements that delete entities or unlink relations. DeleteSQL keeps one
 * entity path and one relation path for its connection; each entry method configures the matching
 * path and returns it, so the caller chains criteria and then calls execute. The entity path holds
 * one criterion, an id or a filter, and issues one DELETE. The relation path queues mappings
 * across calls, and on execute turns each one into a statement: foreign-key relations are unlinked
 * by setting the key column to NULL, and many-to-many links by deleting rows from the join table.
 */
package persist.query.sql;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import persist.core.PersistenceException;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.entity.PEntity;
import persist.query.Delete;
import persist.query.ModificationException;
import persist.query.filter.Filter;
import persist.query.sql.util.SQLQueryEngine;
import persist.relation.OrderedRelation1M;
import persist.relation.OrderedRelationM1;
import persist.relation.OrderedRelationMM;
import persist.relation.Relation1M;
import persist.relation.RelationM1;
import persist.relation.RelationMM;
import persist.util.PersistenceUtil;

public class DeleteSQL implements Delete {

        /**
         * Created once per DeleteSQL and reused, so each entity call overwrites the criterion set
         * by the one before.
         */
        private DeleteEntitySQL entPath;
        /**
         * Also reused; relation calls add to its queue, and only its execute empties it.
         */
        private DeleteRelationSQL relPath;


        protected DeleteSQL(Connection conn) {
                entPath = new DeleteEntitySQL(conn);
                relPath = new DeleteRelationSQL(conn);
        }

        /**
         * Sets the path to delete exactly this entity by its id; a filter set earlier stays stored
         * but is ignored while an id is set.
         */
        @Override
        public DeleteEntity entity(PEntity entity) {
                entPath.where(entity);
                return entPath;
        }

		/**
		 * The filter form clears any id set earlier, so the filter alone decides what execute
		 * removes.
		 */
		@Override
		public DeleteEntity entity(Filter<? extends PEntity> filter) {
			entPath.where(filter);
			return entPath;
		}

        /**
         * Both ends are required; for a relation the model marks many-to-many, execute removes the
         * single join row linking them.
         */
        @Override
        public DeleteRelation relation(PEntity from, Class<? extends RelationMM> relation, PEntity to) {
                relPath.relation(from, relation, to);
                return relPath;
        }

        /**
         * Only the owning end is given; for a many-to-one relation, execute clears the foreign key
         * on that entity's own row.
         */
        @Override
        public DeleteRelation relation(PEntity from, Class<? extends RelationM1> relation) {
                relPath.relation(from, relation);
                return relPath;
        }

        /**
         * Only the target is given; for a one-to-many relation, execute clears the foreign key on
         * that entity's own row.
         */
        @Override
        public DeleteRelation relation(Class<? extends Relation1M> relation, PEntity to) {
                relPath.relation(relation, to);
                return relPath;
        }

        /**
         * With the to end and a position, execute clears the key on the one row that points at
         * that entity at that index.
         */
        @Override
        public DeleteRelation relation(Class<? extends OrderedRelationM1> relation, PEntity to, int index) {
                relPath.relation(relation, to, index);
                return relPath;
        }

        /**
         * With the from end and a position, execute clears the key on the child row of that entity
         * at that index.
         */
        @Override
        public DeleteRelation relation(PEntity from, Class<? extends OrderedRelation1M> relation, int index) {
                relPath.relation(from, relation, index);
                return relPath;
        }

        /**
         * Either end may be null here, but not both; execute then matches join rows on whichever
         * end is present.
         */
        @Override
        public DeleteRelation relation(PEntity from, Class<? extends OrderedRelationMM> relation, PEntity to, int index) {
                relPath.relation(from, relation, to, index);
                return relPath;
        }



        /**
         * Holds one delete criterion; the id wins over the filter when both are set, and neither
         * is reset by execute, so calling execute again repeats the same DELETE.
         */
        public class DeleteEntitySQL implements DeleteEntity {

                private final Connection conn;
                /**
                 * Raw filter set by where(Filter); it is kept after a later where(PEntity), but
                 * execute ignores it because id is then set.
                 */
                private Filter filter;
                /**
                 * String form of the entity id; null means execute falls back to the filter.
                 */
                private String id;
                /**
                 * Model of the table to delete from, taken from the entity's first interface or
                 * from the filter.
                 */
                private ModelEntity type;

                private DeleteEntitySQL(Connection conn) {
                        this.conn = conn;
                }

                @Override
                public DeleteEntity where(PEntity entity) {
                        // The first interface of the runtime class is the model lookup key; a
                        // class with no interfaces makes this index throw
                        // ArrayIndexOutOfBoundsException.
                        Class cls = entity.getClass().getInterfaces()[0];
                        this.type = ModelIndex.getEntity(cls);
                        // Concatenating with an empty string gives the id's string form, for
                        // example 42 becomes "42".
                        this.id = entity.getId() + "";
                        return this;
                }

                @Override
                public DeleteEntity where(Filter filter) {
                        this.filter = filter;
                        // The filter carries its own model entity, which names the table.
                        this.type = filter.type;
                        this.id = null;
                        return this;
                }

                @Override
                public void execute() {

                        String query = null;

                        // For an entity with id 42 this gives DELETE FROM <prefixedName> WHERE
                        // <key> = 42; with a filter, the WHERE clause comes from
                        // SQLQueryEngine.convertFilter.
                        if (id != null) query = "DELETE FROM " + type.prefixedName + " WHERE " + type.key + " = " + id;
                        else if (filter != null)
                                query = "DELETE FROM " + type.prefixedName + " WHERE " + SQLQueryEngine.convertFilter(filter);
                        else throw new ModificationException("No criteria given for Delete operation");

                        if (query != null) {
                                // A PersistenceException from the update is rethrown as
                                // ModificationException, the error type of the modification API.
                                try {
                                        PersistenceUtil.updateDB(conn, query);
                                } catch (PersistenceException ex) {
                                        throw new ModificationException(ex);
                                }
                        }

                }

        }


        /**
         * Collects unlink requests in call order and sends nothing until execute. Every overload
         * checks its required ends, looks up the ModelRelation for the class and queues a
         * RelationMapping, with -1 as the index when no position is given.
         */
        public class DeleteRelationSQL implements DeleteRelation {

                private final Connection conn;
                /**
                 * Pending mappings in call order; execute empties the list once all statements are
                 * built.
                 */
                private final List<RelationMapping> relations;

                private DeleteRelationSQL(Connection conn) {
                        this.conn = conn;
                        this.relations = new ArrayList<>();
                }

                @Override
                public DeleteRelation relation(PEntity from, Class<? extends RelationMM> relation, PEntity to) {

                        // Null checks run before the model lookup, so a rejected call queues
                        // nothing.
                        if (relation == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No relationship provided");
                        if (from == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No from object provided");
                        if (to == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No to object provided");

                        ModelRelation rel = ModelIndex.getRelation(relation);
                        RelationMapping rm = new RelationMapping(from, rel, to);
                        relations.add(rm);
                        return this;
                }

                @Override
                public DeleteRelation relation(PEntity from, Class<? extends RelationM1> relation) {

                        if (relation == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No relationship provided");
                        if (from == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No from object provided");

                        ModelRelation rel = ModelIndex.getRelation(relation);
                        // The to end is left null, so execute keys the update on the from entity's
                        // row.
                        RelationMapping rm = new RelationMapping(from, rel, null);
                        relations.add(rm);
                        return this;

                }

                @Override
                public DeleteRelation relation(Class<? extends Relation1M> relation, PEntity to) {

                        if (relation == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No relationship provided");
                        if (to == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No to object provided");

                        ModelRelation rel = ModelIndex.getRelation(relation);
                        // With from left null, execute keys the update on the to entity instead.
                        RelationMapping rm = new RelationMapping(null, rel, to);
                        relations.add(rm);
                        return this;

                }

                @Override
                public DeleteRelation relation(Class<? extends OrderedRelationM1> relation, PEntity to, int index) {

                        if (relation == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No relationship provided");
                        if (to == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No to object provided");

                        ModelRelation rel = ModelIndex.getRelation(relation);
                        // The index is kept so execute can narrow the update to the row at that
                        // position.
                        RelationMapping rm = new RelationMapping(null, rel, to, index);
                        relations.add(rm);
                        return this;
                }

                @Override
                public DeleteRelation relation(PEntity from, Class<? extends OrderedRelation1M> relation, int index) {

                        if (relation == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No relationship provided");
                        if (from == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No from object provided");

                        ModelRelation rel = ModelIndex.getRelation(relation);
                        // With to left null, execute finds the child through the foreign key equal
                        // to the from entity's id.
                        RelationMapping rm = new RelationMapping(from, rel, null, index);
                        relations.add(rm);
                        return this;
                }

                @Override
                public DeleteRelation relation(PEntity from, Class<? extends OrderedRelationMM> relation, PEntity to, int index) {

                        if (relation == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No relationship provided");
                        // Only one end has to be present, because the join-table delete can match
                        // on either role column.
                        if (from == null && to == null)
                                throw new ModificationException(DeleteSQL.class.getSimpleName() + ": No from or to object provided");

                        ModelRelation rel = ModelIndex.getRelation(relation);
                        RelationMapping rm = new RelationMapping(from, rel, to, index);
                        relations.add(rm);
                        return this;
                }

                @Override
                public void execute() {

                        List<String> queries = new ArrayList<>();

                        // Statements for all mappings are built first and only then run, so a
                        // relation that is not nullable fails before any statement is sent.
                        for (RelationMapping rm : relations) {

                                // The relation type comes from the model, not from which overload
                                // queued the mapping; other types such as one-to-one add no
                                // statement.
                                if (rm.rel.type == ModelRelation.RelationType.ManyToOne || rm.rel.type == ModelRelation.RelationType.OneToMany) {

                                        // Unlinking a foreign-key relation nulls the column rather
                                        // than deleting rows, so the column has to accept NULL.
                                        if (rm.rel.nullable) {

                                                String table;
                                                String key;
                                                long keyId;
                                                String link = rm.rel.foreignKey;

                                                switch (rm.rel.type) {

                                                        // In a many-to-one relation the key column lives in
                                                        // the from table. With the from entity, the row is
                                                        // found by its own key; without it, by the foreign
                                                        // key equal to the to entity's id, which matches
                                                        // every row linked to that entity.
                                                        case ManyToOne:
                                                                table = rm.rel.from.prefixedName;
                                                                key = rm.from != null ? rm.rel.from.key : rm.rel.foreignKey;
                                                                keyId = rm.from != null ? rm.from.getId() : rm.to.getId();
                                                                break;
                                                        // One-to-many mirrors the case above: the key column
                                                        // lives in the to table, and the row is found by the
                                                        // to entity's key or else by the foreign key equal
                                                        // to the from entity's id.
                                                        default:
                                                                table = rm.rel.to.prefixedName;
                                                                key = rm.to != null ? rm.rel.to.key : rm.rel.foreignKey;
                                                                keyId = rm.to != null ? rm.to.getId() : rm.from.getId();
                                                                break;

                                                }

                                                // Ordered relations also keep a position column,
                                                // named after the key plus Index, and it is cleared
                                                // as well.
                                                String orderSet = rm.rel.ordered ? ", " + link + "Index=NULL" : "";
                                                // A non-negative index narrows the update to one
                                                // position. For example, foreign key parent, to id 7
                                                // and index 2 give UPDATE <fromTable> SET
                                                // parent=NULL, parentIndex=NULL WHERE parent=7 AND
                                                // parentIndex=2.
                                                String orderWhere = rm.rel.ordered && rm.index >= 0 ? " AND " + link + "Index=" + rm.index : "";

                                                String query = "UPDATE " + table + " SET " + link + "=NULL" + orderSet + " WHERE " + key + "=" + keyId + orderWhere;

                                                queries.add(query);

                                        } else {
                                                // Throwing here leaves the queued mappings in place,
                                                // because the clear below is not reached.
                                                throw new ModificationException(rm.rel.longName + " is not nullable.");
                                        }


                                } else if (rm.rel.type == ModelRelation.RelationType.ManyToMany) {
                                        // The join table name is the from table name, the relation
                                        // name and the to table name joined with no separator.
                                        String table = rm.rel.from.prefixedName + rm.rel.name + rm.rel.to.prefixedName;
                                        // The position condition applies only to ordered relations
                                        // whose index is zero or more.
                                        String ordered = (rm.rel.ordered && rm.index >= 0) ? " AND index="+rm.index : "";

                                        StringBuilder query = new StringBuilder("DELETE FROM " + table + " WHERE ");

                                        // The join table's columns are the role names in lower
                                        // case.
                                        String fromLower = rm.rel.fromRole.toLowerCase();
                                        String toLower = rm.rel.toRole.toLowerCase();

                                        // From id 3, to id 8 and index 1 on roles Owner and Item
                                        // give DELETE FROM <table> WHERE owner=3 AND index=1 AND
                                        // item=8; with only one end present, every link of that
                                        // entity is removed, at the given position when one was
                                        // set.
                                        if (rm.from != null) {

                                                query.append(fromLower + "=" + rm.from.getId() + ordered);

                                                if (rm.to != null)
                                                        query.append(" AND " + toLower + "=" + rm.to.getId());

                                        } else if (rm.to != null) {

                                                query.append(toLower + "=" + rm.to.getId() + ordered);

                                        }

                                        queries.add(query.toString());

                                }

                        }

                        // The queue is emptied before the statements run, so a failure below does
                        // not carry these mappings into the next execute.
                        relations.clear();

                        // Statements run in queue order; a failure stops the loop, and statements
                        // already sent are not undone here.
                        for (String query : queries) {
                                try {
                                        PersistenceUtil.updateDB(conn, query, true);
                                } catch (PersistenceException ex) {
                                        throw new ModificationException(ex);
                                }
                        }
                }



        }


        /**
         * Immutable record of one queued unlink request; a null end means the request names only
         * the other end, and index -1 marks that no position was given.
         */
        private class RelationMapping {
                private final PEntity from;
                private final PEntity to;
                private final ModelRelation rel;
                private final int index;


                private RelationMapping(PEntity from, ModelRelation rel, PEntity to) {
                        this.from = from;
                        this.rel = rel;
                        this.to = to;
                        this.index = -1;
                }

                private RelationMapping(PEntity from, ModelRelation rel, PEntity to, int index) {
                        this.from = from;
                        this.rel = rel;
                        this.to = to;
                        this.index = index;
                }
        }
	
}
