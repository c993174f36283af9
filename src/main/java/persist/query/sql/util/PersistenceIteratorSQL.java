/*
 * Lazily turns the rows of one query result into entities, one per row, using a builder made from
 * the result's model type. hasNext reads one row ahead and caches the built entity, so it can be
 * called repeatedly without skipping rows. Reaching the end or hitting an error closes the
 * statement and the result set.
 */
package persist.query.sql.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import persist.entity.PEntity;
import persist.entity.build.sql.EntityBuilderSQL;
import persist.query.QueryException;
import persist.query.sql.QueryResultSQL;

public class PersistenceIteratorSQL<T extends PEntity> implements Iterator<T> {

    private final ResultSet rs;
    private final EntityBuilderSQL<T> builder;
    private T next;

    /**
     * A null result gives an iterator that never has elements.
     */
    public PersistenceIteratorSQL(QueryResultSQL result) {
        if (result != null) {
            this.rs = result.getResult();
            this.builder = new EntityBuilderSQL<>(result.getType());
        } else {
            this.rs = null;
            this.builder = null;
        }
        next = null;
    }

    @Override
    public boolean hasNext() {
        try {
            if (next != null) {
                return true;
            } else if (rs != null && !rs.isClosed() && rs.next()) {
                next = builder.build(rs);
                return true;
            }
            close();
            return false;
        } catch (Exception ex) {
            // Any exception, including one from build, closes the result first and is then
            // rethrown as QueryException.
            close();
            throw new QueryException(ex);
        }
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T obj = next;
        next = null;
        return obj;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not supported at this time.");
    }

    /**
     * Callers that stop before the end must call this to release the statement; errors are
     * printed, not thrown.
     */
    public void close() {
        try {
            if (rs != null) {
                rs.getStatement().close();
                rs.close();
            }
        } catch (SQLException sqe) {
            sqe.printStackTrace();
        }
    }

}
