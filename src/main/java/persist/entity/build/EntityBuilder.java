/*
 * Turns persisted data into entity objects and entity objects back into attribute values, driven
 * by a ModelEntity's attribute list. Subclasses implement build for one kind of source, such as a
 * JSON-style map. getValues goes the other way: it reads each attribute through its getter and
 * turns it into a quoted or plain text value. Foreign key values from the caller are then merged
 * into the result.
 */
package persist.entity.build;

import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import persist.core.PersistenceException;
import persist.core.model.ModelAttribute;
import persist.core.model.ModelEntity;
import persist.entity.PEntity;
import persist.util.StringUtil;

/**
 * Object of type serializable from some source. Should delegate
 * credentials, connections, etc. to source specific classes.
 *
 * @param <T> PEntity
 * @param <U> Object that must provide values (ResultSet, JSON object, Map,
 * etc.)
 */
public abstract class EntityBuilder<T extends PEntity, U> {

    /**
     * Model metadata for the entity; it supplies the attributes list, and subclasses also use its
     * key and constructor.
     */
    public final ModelEntity type;
    /**
     * Attribute order is shared with subclasses, which build constructor arguments in this same
     * order.
     */
    public final List<ModelAttribute> attributes;

    public EntityBuilder(ModelEntity type) {
        this.type = type;

        // A null model fails here, before getAttributes would be reached.
        if (type == null) {
            throw new PersistenceException("Error creating EntityBuilder: missing Entity class");
        }

        // get attributes
        this.attributes = type.getAttributes();
    }

    public abstract T build(U source);

    /**
     * Returns attribute name to text value. A null getter result is stored as a null entry only
     * for nullable attributes; for non-nullable ones the name is left out entirely.
     */
    public Map<String, String> getValues(T obj, Map<String, String> foreignKeys) {
        Map<String, String> values = new HashMap<>();
        for (ModelAttribute field : attributes) {
            String name = field.name;
            Object valObj = null;
            try {
                // Getter failures, reflective or thrown by the getter itself, are rethrown as
                // PersistenceException, ending the whole conversion.
                valObj = field.getMethod.invoke(obj);
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
            if (valObj != null) {
                String value = null;
                switch (field.aType) {
                    // Numeric and boolean values use plain toString with no quotes, e.g. 42 stays
                    // 42.
                    case Integer:
                        value = valObj.toString();
                        break;
                    case Long:
                        value = valObj.toString();
                        break;
                    case Float:
                        value = valObj.toString();
                        break;
                    case Short:
                        value = valObj.toString();
                        break;
                    case Boolean:
                        value = valObj.toString();
                        break;
                    case String:
                        // String and Text values pass through StringUtil.sanitize, while Date and
                        // Enum values are wrapped in single quotes.
                        value = StringUtil.sanitize(valObj.toString());
                        break;
                    case Date:
                        value = "'" + StringUtil.formatDate((Date) valObj)
                                + "'";
                        break;
                    case Text:
                        value = StringUtil.sanitize(valObj.toString());
                        break;
                    case Object:
                        // Byte arrays become lower-case hex after a quoted \x prefix, e.g. bytes
                        // 0x0A, 0xFF give '\x0aff'.
                        value = "'\\x" + HexFormat.of().formatHex((byte[]) valObj) + "'";
                        break;
                    case Enum:
                        value = "'" + valObj.toString() + "'";
                        break;
                }
                values.put(name, value);
            } else if (field.nullable) {
                values.put(name, null);
            }
        }

        // Foreign keys are merged last, so an entry with the same name as an attribute replaces
        // the attribute's value.
        if (foreignKeys != null) {
            values.putAll(foreignKeys);
        }

        return values;
    }
}
