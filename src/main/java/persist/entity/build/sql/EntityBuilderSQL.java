/*
 * Turns the current row of a JDBC ResultSet into an entity. It reads the id from the entity's key
 * column and reads each model attribute by its name, using the getter that matches the attribute
 * type. It passes the values to the entity type's constructor in attribute order, then sets the
 * id. Any failure is rethrown as a PersistenceException.
 */
package persist.entity.build.sql;

import java.sql.ResultSet;

import persist.core.PersistenceException;
import persist.core.model.ModelAttribute;
import persist.core.model.ModelEntity;
import persist.entity.PEntity;
import persist.entity.build.EntityBuilder;

public class EntityBuilderSQL<T extends PEntity>
        extends EntityBuilder<T, ResultSet> {

    // SQL info
    public final String key;
    /**
     * Holds the entity's prefixed name; build does not use it.
     */
    public final String table;

    public EntityBuilderSQL(ModelEntity type) {
        super(type);

        // get SQL info
        this.key = type.key;
        this.table = type.prefixedName;
    }

    @Override
    public T build(ResultSet rs) {
        try {
            long id = rs.getLong(key);
            // Values follow the iteration order of attributes, so that order must match the
            // constructor's parameter order.
            Object[] vals = new Object[attributes.size()];
            int i = 0;
            for (ModelAttribute field : attributes) {
                String name = field.name;
                switch (field.aType) {
                    // JDBC primitive getters return 0 or false for SQL NULL, so null numeric or
                    // boolean columns become zero values.
                    case Integer:
                        vals[i] = rs.getInt(name);
                        break;
                    case Long:
                        vals[i] = rs.getLong(name);
                        break;
                    case Float:
                        vals[i] = rs.getFloat(name);
                        break;
                    case Short:
                        vals[i] = rs.getShort(name);
                        break;
                    case Boolean:
                        vals[i] = rs.getBoolean(name);
                        break;
                    case String:
                        vals[i] = rs.getString(name);
                        break;
                    case Date:
                        // Read as a Timestamp so the time of day is kept.
                        vals[i] = rs.getTimestamp(name);
                        break;
                    case Text:
                        vals[i] = rs.getString(name);
                        break;
                    case Object:
                        vals[i] = rs.getBytes(name);
                        break;
                    case Enum:
                        // Enums are stored by constant name; an unknown name makes Enum.valueOf
                        // throw, and that error is wrapped below.
                        String value = rs.getString(name);
                        vals[i] = value == null ? null : Enum.valueOf(field.clsType, value);
                }
                i++;
            }
            T obj = (T) type.constructor.newInstance(vals);
            obj.setId(id);
            return obj;
        } catch (Exception e) {
            // This wraps SQL errors, reflection errors and constructor failures alike.
            throw new PersistenceException(e);
        }
    }
}
