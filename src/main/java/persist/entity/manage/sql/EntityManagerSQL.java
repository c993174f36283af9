/*
 * Implements the EntityManager operations by building and running queries through a
 * QueryBuilderSQL wrapped around one JDBC connection. Reads, counts and deletes are expressed as
 * Filters. Type-based operations on an instance recover the entity interface from the object's
 * class.
 */
package persist.entity.manage.sql;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;

import persist.core.PersistenceException;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.entity.PEntity;
import persist.entity.manage.EntityManager;
import persist.query.Insert;
import persist.query.ModificationException;
import persist.query.QueryBuilder;
import persist.query.filter.Filter;
import persist.query.sql.QueryBuilderSQL;
import persist.relation.PRelation;

public class EntityManagerSQL implements EntityManager {

    /**
     * One builder serves every call, so all operations share the given connection.
     */
    private final QueryBuilder qb;

    public EntityManagerSQL(Connection conn) {
        this.qb = new QueryBuilderSQL(conn);
    }

    @Override
    public <T extends PEntity> void add(T entity) {
        add(entity, null);
    }

    @Override
    public <T extends PEntity> void add(T entity, Map<Class<? extends PRelation>, PEntity> foreignKeys) {
        Insert.InsertEntity insert = qb.insert().entity(entity);
        if (foreignKeys != null) {
            // Each relation class is handed to the insert together with its related entity before
            // the single execute.
            for (Class c : foreignKeys.keySet()) {
                insert.foreignKey(c, foreignKeys.get(c));
            }
        }
        insert.execute();
    }

    @Override
    public <T extends PEntity> void update(T entity) {
        // there should only be one for a non-relationship interface
        Class<T> type = (Class<T>) entity.getClass().getInterfaces()[0];
        // This relies on the entity's class listing its entity interface first among the
        // interfaces it implements.
        qb.update(type).entity(entity).execute();
    }

    @Override
    public <T extends PEntity> T get(long id, Class<T> type) {
        // The id is passed as text, e.g. 42 becomes "42".
        Filter<T> filter = new Filter<>(type).id(id + "");
        return qb.select(type).where(filter).singleResult();
    }

    @Override
    public <T extends PEntity> Iterator<T> get(Filter<T> filter) {
        // The entity class is taken from the filter itself.
        return qb.select(filter.type.type).where(filter).listResults();
    }

    @Override
    public <T extends PEntity> Iterator<T> get(Class<T> type) {
        return qb.select(type).listResults();
    }

    @Override
    public <T extends PEntity> Iterator<T> get(Filter<T> filter, int offset, int limit) {
        return qb.select(filter.type.type).where(filter).listResults(offset, limit);
    }

    @Override
    public <T extends PEntity> Iterator<T> get(Class<T> type, int offset, int limit) {
        return qb.select(type).listResults(offset, limit);
    }

    @Override
    public <T extends PEntity> long count(Filter<T> filter) {
        return qb.select(filter.type.type).where(filter).count();
    }

    @Override
    public <T extends PEntity> void remove(T entity) {
        Class<T> type = (Class<T>) entity.getClass().getInterfaces()[0];
        try {
            // A PersistenceException from the delete is rethrown as ModificationException, so
            // callers see one exception type for failed removals.
            remove(entity.getId(), type);
        } catch (PersistenceException ex) {
            throw new ModificationException(ex);
        }
    }

    @Override
    public <T extends PEntity> void remove(long id, Class<T> type) {
        ModelEntity ent = ModelIndex.getEntity(type);
        // Matches on the model's key attribute name rather than through Filter.id.
        Filter<T> filter = new Filter<>(type).eq(ent.key, id + "");
        remove(filter);
    }

    @Override
    public <T extends PEntity> void remove(Filter<T> filter) {

        // A null filter is rejected, so a remove call never runs without a filter.
        if (filter != null) {
            qb.delete().entity(filter).execute();
        } else {
            throw new ModificationException(
                    "Filter must be provided for remove.");
        }
    }
}
