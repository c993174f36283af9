/*
 * Builds and runs a read query for one entity type over a JDBC connection. Calls to traverse,
 * traverseFrom, traverseTo, where, distinct and indistinct each record state in a single
 * SQLQueryEngine and return the same object, so they can be chained. Nothing touches the database
 * until listResults, singleResult or count asks the engine for SQL text, runs it, and wraps the
 * ResultSet with the entity's model. Database errors arrive as PersistenceException and leave as
 * QueryException.
 */
package persist.query.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;

import persist.core.PersistenceException;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.entity.PEntity;
import persist.query.QueryException;
import persist.query.Select;
import persist.query.filter.Filter;
import persist.query.sql.util.PersistenceIteratorSQL;
import persist.query.sql.util.SQLQueryEngine;
import persist.query.sql.util.Traversal;
import persist.relation.OrderedRelation;
import persist.relation.PRelation;
import persist.util.PersistenceUtil;

public class SelectSQL<T extends PEntity> implements Select<T> {

    private final Connection conn;
    private final SQLQueryEngine<T> qe;
    private final ModelEntity<T> type;

    /**
     * The role is handed to the query engine unchanged; the two-argument constructor passes null.
     */
    protected SelectSQL(Connection conn, Class<T> type, String role) {
        this.conn = conn;
        this.type = ModelIndex.getEntity(type);
        this.qe = new SQLQueryEngine<T>(type);
        this.qe.setRole(role);
    }

    protected SelectSQL(Connection conn, Class<T> type) {
        this(conn, type, null);
    }

    private Traversal addTraversal(ModelRelation rel) {
        return qe.addTraversal(rel);
    }

    /**
     * A relation class unknown to ModelIndex fails here with QueryException, before any traversal
     * is recorded.
     */
    private <R extends PRelation> ModelRelation getRelation(Class<R> relationship) {
        ModelRelation rel = ModelIndex.getRelation(relationship);
        if (rel == null) {
            throw new QueryException(relationship.getSimpleName() + " is not present in the model");
        }
        return rel;
    }

    @Override
    public <R extends PRelation> Select<T> traverse(Class<R> relationship) {
        addTraversal(getRelation(relationship));
        return this;
    }

    @Override
    public <R extends PRelation<E, ?>, E extends PEntity> Select<T> traverseFrom(Class<R> relationship, E entity) {
        // The traversal is added first and then pinned to the given entity as its from side; each
        // call adds another traversal rather than replacing an earlier one.
        addTraversal(getRelation(relationship))
                .setFrom(entity);
        return this;
    }

    @Override
    public <R extends PRelation<?, E>, E extends PEntity> Select<T> traverseTo(Class<R> relationship, E entity) {
        addTraversal(getRelation(relationship))
                .setTo(entity);
        return this;
    }

    @Override
    public <R extends OrderedRelation> Select<T> traverse(Class<R> relationship, int index) {
        // For ordered relations, the new traversal is restricted to the given index position.
        addTraversal(getRelation(relationship))
                .setIndex(index);
        return this;
    }
    
    @Override
    public Select<T> where(Filter<? extends PEntity> filter) {
        qe.addFilter(filter);
        return this;
    }

    @Override
    public Select<T> distinct() {
        // distinct and indistinct set the same flag, so whichever is called last before the query
        // runs wins.
        qe.setDistinct(true);
        return this;
    }

    @Override
    public Select<T> indistinct() {
        qe.setDistinct(false);
        return this;
    }

    @Override
    public T singleResult() {
        Iterator<T> result = listResults();
        // The cast relies on listResults returning a PersistenceIteratorSQL. After the first row
        // it is closed explicitly because the rest is never read. With no row, hasNext has already
        // closed the statement, so null is returned with nothing left open.
        if (result.hasNext()) {
            T obj = result.next();
            ((PersistenceIteratorSQL<T>) result).close();
            return obj;
        }
        return null;
    }

    @Override
    public Iterator<T> listResults() {
        return listResults(-1, -1);
    }

    @Override
    public Iterator<T> listResults(int offset, int limit) {
        try {
            // The engine renders offset and limit into the SQL; the no-argument listResults passes
            // -1 for both.
            String query = qe.getQuery(offset, limit);
            ResultSet rs = PersistenceUtil.queryDB(conn, query);
            QueryResultSQL result = new QueryResultSQL(rs, type);
            // The iterator is lazy: rows are read and built one at a time, and the statement stays
            // open until the iterator is exhausted, fails or is closed.
            return new PersistenceIteratorSQL<>(result);
        } catch(PersistenceException ex) {
            throw new QueryException(ex);
        }
    }

    @Override
    public long count() {
        try {
            String query = qe.getCountQuery();
            ResultSet rs = PersistenceUtil.queryDB(conn, query);
            QueryResultSQL result = new QueryResultSQL(rs, type);
            // The count query's result is handed to PersistenceUtil.getCount, which reduces it to
            // a single number.
            return PersistenceUtil.getCount(result);
        } catch (PersistenceException ex) {
            throw new QueryException(ex);
        }
    }

}
