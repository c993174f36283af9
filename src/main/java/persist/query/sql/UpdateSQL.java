/*
 * Builds and runs one SQL UPDATE on the entity's table, in one of two modes. When entity() was
 * given an object, every column value the builder produces for it is written, the row is matched
 * by its id, and set() and where() are ignored. Otherwise the set() pairs become placeholder
 * assignments, and the filter from where(), if any, forms the condition. execute() assembles the
 * text, binds the parameters and runs the statement in one call.
 */
package persist.query.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import persist.core.model.ModelIndex;
import persist.entity.PEntity;
import persist.entity.build.sql.EntityBuilderSQL;
import persist.query.ModificationException;
import persist.query.Update;
import persist.query.filter.Filter;
import persist.query.sql.util.SQLQueryEngine;

public class UpdateSQL<T extends PEntity> implements Update<T> {

    private final Connection conn;
    private final EntityBuilderSQL<T> builder;
    /**
     * When non-null, this switches execute() to whole-entity mode.
     */
    private T obj;
    /**
     * Maps column name to value; setting the same attribute twice keeps only the last value.
     */
    private final Map<String, String> fields;
    private Filter filter;

    protected UpdateSQL(Connection conn, Class<T> type) {
        this.conn = conn;
        this.builder = new EntityBuilderSQL<T>(ModelIndex.getEntity(type));
        this.fields = new HashMap<>();
    }

    @Override
    public UpdateSQL<T> entity(T obj) {
        this.obj = obj;
        return this;
    }

    @Override
    public UpdateSQL<T> set(String attribute, String value) {
        this.fields.put(attribute, value);
        return this;
    }

    @Override
    public UpdateSQL<T> where(Filter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public void execute() {
        StringBuilder query = new StringBuilder("UPDATE " + builder.table + " SET ");
        List<String> params = new ArrayList<>();
        if (obj != null) {
            // Values from the builder are pasted into the SQL text as returned, unlike set()
            // values, which are bound as parameters.
            Map<String, String> values = builder.getValues(obj, null);
            for (String key : values.keySet()) {
                query.append(key + " = " + values.get(key) + ", ");
            }
            // Trims the trailing comma and space; this assumes at least one column was appended.
            query.delete(query.length() - 2, query.length());
        } else {
            // Each column gets a ? and its value is added to params in the same loop, so
            // placeholder i+1 matches params.get(i) whatever order the HashMap yields.
            for (String key : fields.keySet()) {
                query.append(key + " = ?, ");
                params.add(fields.get(key));
            }
            query.delete(query.length() - 2, query.length());
        }
        if (obj != null) {
            query.append(" WHERE " + builder.key + " = " + obj.getId());
        } else if (filter != null) {
            query.append(" WHERE " + SQLQueryEngine.convertFilter(filter));
        }
        // the values given to set() are bound as parameters, their type taken from the column
        try (PreparedStatement stmt = conn.prepareStatement(query.toString())) {
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i), Types.OTHER);
            }
            // A SQLException is wrapped in ModificationException, and try-with-resources closes
            // the statement either way.
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw new ModificationException(ex);
        }
    }

}
