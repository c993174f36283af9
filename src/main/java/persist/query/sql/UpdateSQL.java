package persist.query.sql;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import persist.core.PersistenceException;
import persist.core.model.ModelIndex;
import persist.entity.PEntity;
import persist.entity.build.sql.EntityBuilderSQL;
import persist.query.ModificationException;
import persist.query.Update;
import persist.query.filter.Filter;
import persist.query.sql.util.SQLQueryEngine;
import persist.util.PersistenceUtil;

public class UpdateSQL<T extends PEntity> implements Update<T> {

    private final Connection conn;
    private final EntityBuilderSQL<T> builder;
    private T obj;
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
        if (obj != null) {
            Map<String, String> values = builder.getValues(obj, null);
            for (String key : values.keySet()) {
                query.append(key + " = " + values.get(key) + ", ");
            }
            query.delete(query.length() - 2, query.length());
        } else {
            for (String key : fields.keySet()) {
                query.append(key + " = " + fields.get(key) + ", ");
            }
            query.delete(query.length() - 2, query.length());
        }
        if (obj != null) {
            query.append(" WHERE " + builder.key + " = " + obj.getId());
        } else if (filter != null) {
            query.append(" WHERE " + SQLQueryEngine.convertFilter(filter));
        }
        try {
            PersistenceUtil.updateDB(conn, query.toString());
        } catch (PersistenceException ex) {
            throw new ModificationException(ex);
        }
    }

}
