/*
 * Hands out SQL query objects: each select, insert, update or delete call wraps the one JDBC
 * connection given at construction in a new query object for the requested entity type, entity
 * types or role.
 */
package persist.query.sql;

import java.sql.Connection;

import persist.entity.PEntity;
import persist.query.QueryBuilder;

public class QueryBuilderSQL implements QueryBuilder {

    /**
     * Shared by every query object this builder creates; nothing here opens, commits or closes it.
     */
    private final Connection conn;

    public QueryBuilderSQL(Connection conn) {
        this.conn = conn;
    }

    @Override
    public MultiSelectSQL select(Class<? extends PEntity>... types) {
        return new MultiSelectSQL(conn, types);
    }

    @Override
    public <T extends PEntity> SelectSQL<T> select(Class<T> type) {
        return new SelectSQL<T>(conn, type);
    }

    @Override
    public <T extends PEntity> SelectSQL<T> select(Class<T> type, String role) {
        return new SelectSQL<T>(conn, type, role);
    }

    @Override
    public InsertSQL insert() {
        return new InsertSQL(conn);
    }

    @Override
    public <T extends PEntity> UpdateSQL<T> update(Class<T> type) {
        return new UpdateSQL<T>(conn, type);
    }

    @Override
    public DeleteSQL delete() {
        return new DeleteSQL(conn);
    }

}
