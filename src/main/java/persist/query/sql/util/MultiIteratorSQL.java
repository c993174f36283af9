/*
 * Walks several query results in lockstep, yielding per step one array that holds the entity built
 * from the current row of each result, in the order the results were given. hasNext builds the
 * array ahead and caches it in next until next() hands it out, so repeated hasNext calls do not
 * advance the result sets. When any set runs out or an error occurs, every statement and result
 * set is closed.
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

public class MultiIteratorSQL implements Iterator<PEntity[]> {

    private final ResultSet[] results;
    private final EntityBuilderSQL<? extends PEntity>[] builders;
    private PEntity[] next;

    /**
     * A null array gives an iterator that is empty from the start; otherwise builders[i] is made
     * from the type of results[i], so it maps that set's rows.
     */
    public MultiIteratorSQL(QueryResultSQL[] results) {
        if (results != null) {
            this.results = new ResultSet[results.length];
            builders = new EntityBuilderSQL[results.length];
            for (int i = 0; i < results.length; i++) {
                this.results[i] = results[i].getResult();
                builders[i] = new EntityBuilderSQL<>(results[i].getType());
            }
        } else {
            this.results = null;
            builders = null;
        }
        next = null;
    }

    @Override
    public boolean hasNext() {
        try {
            if (next != null) {
                return true;
            } else if (results != null && !results[0].isClosed() && callNext()) {
                PEntity[] nxt = new PEntity[builders.length];
                for (int i = 0; i < builders.length; i++) {
                    nxt[i] = builders[i].build(results[i]);
                }
                next = nxt;
                return true;
            }
            close();
            return false;
        } catch (Exception ex) {
            close();
            throw new QueryException(ex);
        }
    }

    // Advances every result set until one of them is exhausted
    private boolean callNext() {
        boolean nxt = true;
        for (int i = 0; i < results.length; i++) {
            try {
                // Because of the short-circuit &&, once one set reports no row, the sets after it
                // are not advanced in this step.
                nxt = nxt && results[i].next();
            } catch (SQLException sqe) {
                throw new QueryException(sqe);
            }
        }
        return nxt;
    }

    @Override
    public PEntity[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing the cache makes the following hasNext read a fresh row from every set.
        PEntity[] nxt = next;
        next = null;
        return nxt;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not supported at this time.");
    }

    public void close() {
        if (results != null) {
            // A failure while closing one set is printed, and the loop moves on to the next set.
            for(ResultSet rs : results) {
                try {
                    rs.getStatement().close();
                    rs.close();
                } catch (SQLException sqe) {
                    sqe.printStackTrace();
                }
            }
        }
    }

}
