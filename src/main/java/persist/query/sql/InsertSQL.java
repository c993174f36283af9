/*
 * Builds and runs SQL statements that create entities and link them through relations. InsertSQL
 * reuses one entity path and one relation path for its connection: entity and relation configure a
 * path and return it, the caller adds foreign keys or further links, and then calls execute. The
 * entity path issues one INSERT that carries the column values plus any foreign key columns, and
 * writes the generated key back into the entity. The relation path queues links, and on execute
 * either sets a foreign key with UPDATE or adds a join-table row with INSERT.
 */
package persist.query.sql;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import persist.core.PersistenceException;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.entity.PEntity;
import persist.entity.build.sql.EntityBuilderSQL;
import persist.query.CreationException;
import persist.query.Insert;
import persist.relation.OrderedRelation;
import persist.relation.PRelation;
import persist.util.PersistenceUtil;

public class InsertSQL implements Insert {

    private InsertEntitySQL entPath;
    private InsertRelationSQL relPath;


    protected InsertSQL(Connection conn) {
        entPath = new InsertEntitySQL(conn);
        relPath = new InsertRelationSQL(conn);
    }


    /**
     * Inserts an Entity
     * @param entity The entity to insert
     * @return An InsertPath
     */
    @Override
    public InsertEntity entity(PEntity entity) {
        // Points the entity path at the new entity; foreign keys added before are kept until an
        // execute clears them.
        entPath.entity(entity);
        return entPath;
    }

    /**
     * Inserts a non-ordered relationship
     * @param from The from side of the relationship
     * @param relationship The relationship to insert
     * @param to The to side of the relationship
     * @return An InsertPath
     */
    @Override
    public InsertRelation relation(PEntity from, Class<? extends PRelation> relationship, PEntity to) {
        relPath.relation(from, relationship, to);
        return relPath;
    }

    /**
     * Inserts an ordered relationship
     * @param from The from side of the relationship
     * @param relationship The ordered relationship
     * @param to The to side of the relationship
     * @param index the index where to place the relationship
     * @return An inserted relationship
     */
    @Override
    public InsertRelation relation(PEntity from, Class<? extends OrderedRelation> relationship, PEntity to, int index) {
        relPath.relation(from, relationship, to, index);
        return relPath;
    }


    /**
     * Holds the entity being inserted and the parents to link it to; entity must be called before
     * execute, because execute needs the type and builder that call sets.
     */
    private class InsertEntitySQL implements InsertEntity {

        private ModelEntity type;
        private EntityBuilderSQL builder;
        /**
         * One parent entity per relation, written as foreign key columns of the new row.
         */
        private final Map<ModelRelation, PEntity> relations;
        private PEntity entity;
        private Connection conn;


        private InsertEntitySQL(Connection conn) {
            this.conn = conn;
            this.relations = new HashMap<>();
        }


        /**
         * Inserts an entity object into the database
         * @param entity the object to insert
         * @return an InsertPath object
         */
        @Override
        public InsertEntity entity(PEntity entity) {

            this.entity = entity;

            // The first interface of the runtime class is used as the model lookup key.
            Class cls = entity.getClass().getInterfaces()[0];

            this.type = ModelIndex.getEntity(cls);

            // A fresh builder bound to this entity's model produces the column values during
            // execute.
            builder = new EntityBuilderSQL<>(this.type);

            return this;
        }


        /**
         * Inserts an entity's foreign key
         * @param relationship The relationship the foreign key belongs to
         * @param foreignKey The entity object representing the entity that the many object will belong to
         * @return the next part of the InsertPath for further statements
         */
        @Override
        public InsertEntity foreignKey(Class<? extends PRelation> relationship, PEntity foreignKey) {

            if (relationship == null)
                throw new NullPointerException(InsertSQL.class.getSimpleName() + ": No relationship provided");
            // a child of a split relation that is not set is left out of the insert
            if (foreignKey == null)
                return this;

            ModelRelation rel = ModelIndex.getRelation(relationship);

            // Adding the same relation again replaces the earlier parent.
            relations.put(rel, foreignKey);

            return this;
        }


        @Override
        public void execute() {

            // The builder maps each column name to the SQL text of its value for this entity.
            Map<String, String> valueMap = builder.getValues(this.entity, null);

            long key = -1;

            StringBuilder fields = new StringBuilder();
            StringBuilder values = new StringBuilder();

            // Fields and values are appended in the same pass, so each value stays level with its
            // column; column order follows the map's iteration order.
            for (String field : valueMap.keySet()) {
                String value = valueMap.get(field);
                fields.append(field + ", ");
                values.append(value + ", ");
            }

            for (ModelRelation rel : relations.keySet()) {

                // Only relation types stored as a foreign key add columns here; many-to-many
                // entries add nothing.
                if (rel.type == ModelRelation.RelationType.OneToOne || rel.type == ModelRelation.RelationType.ManyToOne || rel.type == ModelRelation.RelationType.OneToMany) {

                    String link = rel.foreignKey;

                    fields.append(link + ", ");
                    values.append(relations.get(rel).getId() + ", ");

                    if (rel.ordered) {
                        fields.append(link + "Index, ");
                        // The new position is the count of rows already pointing at the same
                        // parent, so the entity goes last. For example, parent id 7 with three
                        // children gives position 3.
                        values.append("(SELECT count(*) FROM " + type.prefixedName + " WHERE " + link + " = " + relations.get(rel).getId() + "), ");
                    }

                }

            }

            // Drops the trailing comma and space, so "name, age, " becomes "name, age".
            if (fields.length() > 2) fields.delete(fields.length() - 2, fields.length());
            if (values.length() > 2) values.delete(values.length() - 2, values.length());


            String query = "INSERT INTO " + type.prefixedName + " (" + fields + ") VALUES(" + values + ")";


            // Cleared before the insert runs, so these foreign keys are dropped even if the insert
            // fails.
            relations.clear();

            try {
                // The value updateDB returns is taken as the key of the new row.
                key = PersistenceUtil.updateDB(conn, query, true);
            } catch (PersistenceException ex) {
                throw new CreationException(ex);
            }

            // Later relation calls read this object's id, so the generated key has to be stored
            // here.
            entity.setId(key);

        }
    }

    /**
     * Queues links and writes them on execute; unlike the delete path, every overload requires
     * both ends.
     */
    private class InsertRelationSQL implements InsertRelation {

        private final Connection conn;
        private final List<RelationMapping> relations;

        private InsertRelationSQL(Connection conn) {
            this.conn = conn;
            this.relations = new ArrayList<>();
        }


        @Override
        public InsertRelation relation(PEntity from, Class<? extends PRelation> relationship, PEntity to) {

            if (relationship == null)
                throw new NullPointerException(InsertSQL.class.getSimpleName() + ": No relationship provided");
            if (from == null)
                throw new NullPointerException(InsertSQL.class.getSimpleName() + ": No from object provided");
            if (to == null)
                throw new NullPointerException(InsertSQL.class.getSimpleName() + ": No to object provided");

            ModelRelation rel = ModelIndex.getRelation(relationship);
            RelationMapping rm = new RelationMapping(from, rel, to);
            relations.add(rm);
            return this;
        }

        @Override
        public InsertRelation relation(PEntity from, Class<? extends OrderedRelation> relationship, PEntity to, int index) {

            if (relationship == null)
                throw new NullPointerException(InsertSQL.class.getSimpleName() + ": No relationship provided");
            if (from == null)
                throw new NullPointerException(InsertSQL.class.getSimpleName() + ": No from object provided");
            if (to == null)
                throw new NullPointerException(InsertSQL.class.getSimpleName() + ": No to object provided");

            ModelRelation rel = ModelIndex.getRelation(relationship);
            RelationMapping rm = new RelationMapping(from, rel, to, index);
            relations.add(rm);
            return this;
        }

        @Override
        public void execute() {

            List<String> queries = new ArrayList<>();

            // All statements are built before any runs.
            for (RelationMapping rm : relations) {

                // Foreign-key relation types update the row that holds the key instead of
                // inserting a new row.
                if (rm.rel.type == ModelRelation.RelationType.OneToOne || rm.rel.type == ModelRelation.RelationType.ManyToOne || rm.rel.type == ModelRelation.RelationType.OneToMany) {

                    String table;
                    String key;
                    long keyId;
                    long linkId;
                    String link = rm.rel.foreignKey;

                    switch (rm.rel.type) {

                        // In one-to-one and many-to-one relations the from table holds the key, so
                        // the from row receives the to entity's id.
                        case OneToOne:
                        case ManyToOne:
                            table = rm.rel.from.prefixedName;
                            key = rm.rel.from.key;
                            keyId = rm.from.getId();
                            linkId = rm.to.getId();
                            break;
                        // In one-to-many relations the to table holds the key, so the to row
                        // receives the from entity's id.
                        default:
                            table = rm.rel.to.prefixedName;
                            key = rm.rel.to.key;
                            keyId = rm.to.getId();
                            linkId = rm.from.getId();
                            break;

                    }

                    // Ordered links also set the position column. For example, key parent, from id
                    // 7, to id 9 and index 2 on a one-to-many relation give UPDATE <toTable> SET
                    // parent=7, parentIndex=2 WHERE <toKey>=9; the three-argument overload
                    // supplies index -1.
                    String ordered = rm.rel.ordered ? ", " + link + "Index=" + rm.index : "";
                    String query = "UPDATE " + table + " SET " + link + "=" + linkId + ordered + " WHERE " + key + "=" + keyId;
                    queries.add(query);


                } else if (rm.rel.type == ModelRelation.RelationType.ManyToMany) {

                    // The join table name is the from table name, the relation name and the to
                    // table name joined with no separator.
                    String table = rm.rel.from.prefixedName + rm.rel.name + rm.rel.to.prefixedName;
                    String ordered = (rm.rel.ordered) ? ", " + rm.index : "";
                    String vals = rm.from.getId() + ", " + rm.to.getId() + ordered;

                    String fromLower = rm.rel.fromRole.toLowerCase();
                    String toLower = rm.rel.toRole.toLowerCase();

                    // Roles Owner and Item, from id 3, to id 8 and ordered index 1 give INSERT
                    // INTO <table> (owner, item, index) VALUES(3, 8, 1).
                    String query = "INSERT INTO " + table + " (" + fromLower + ", " + toLower + (rm.rel.ordered ? ", index" : "") + ") VALUES(" + vals + ")";


                    queries.add(query);

                }


            }

            // The queue is emptied before the statements run, so a failed execute does not resend
            // these links later.
            relations.clear();

            // Statements run in queue order, and the first failure stops the rest.
            for (String query : queries) {
                try {
                    PersistenceUtil.updateDB(conn, query, true);
                } catch (PersistenceException ex) {
                    throw new CreationException(ex);
                }
            }
        }

    }


    /**
     * Immutable record of one queued link; index is -1 when the caller gave no position.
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
