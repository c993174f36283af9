/*
 * Pairs a JDBC ResultSet with the entity model that describes its rows, and returns both unchanged
 * to the code reading the result.
 */
package persist.query.sql;

import java.sql.ResultSet;

import persist.core.model.ModelEntity;
import persist.query.QueryResult;

public class QueryResultSQL implements QueryResult<ResultSet> {

    private final ResultSet rs;
    private final ModelEntity type;

    public QueryResultSQL(ResultSet rs, ModelEntity type) {
        this.rs = rs;
        this.type = type;
    }

    @Override
    public ResultSet getResult() {
        return rs;
    }

    @Override
    public ModelEntity getType() {
        return type;
    }

}
