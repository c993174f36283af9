/*
 * Creates entities from a map of name to value, such as a parsed JSON object. Each model attribute
 * is parsed from the string form of its map entry. The results are passed to the model's
 * constructor in attribute order, and the id is then set from the model's key entry.
 */
package persist.entity.build.json;

import java.util.Map;

import persist.core.PersistenceException;
import persist.core.model.ModelAttribute;
import persist.core.model.ModelEntity;
import persist.entity.PEntity;
import persist.entity.build.EntityBuilder;
import persist.util.StringUtil;

public class EntityBuilderJSON<T extends PEntity>
        extends EntityBuilder<T, Map<String, Object>> {

    // key attribute name
    public final String key;

    /**
     * The key name comes from the model, and build reads the entity id from that entry.
     */
    public EntityBuilderJSON(ModelEntity type) {
        super(type);

        this.key = type.key;
    }

    /**
     * Any failure is wrapped in PersistenceException, including a missing key, a failed parse, or
     * a constructor mismatch.
     */
    @Override
    public T build(Map<String, Object> result) {
        try {
            // A missing key entry makes toString throw, so build fails.
            long id = Long.parseLong(result.get(key).toString());
            Object[] vals = new Object[attributes.size()];
            int i = 0;
            for (ModelAttribute field : attributes) {
                String name = field.name;
                // A missing nullable attribute leaves its slot null but still advances i, keeping
                // later values aligned with constructor parameters.
                if (result.get(name) == null && field.nullable) {
                    i++;
                    continue;
                }
                // A missing non-nullable attribute throws here, and the catch below turns that
                // into PersistenceException.
                String value = result.get(name).toString();
                switch (field.aType) {
                    case Integer:
                        vals[i] = Integer.parseInt(value);
                        break;
                    case Long:
                        vals[i] = Long.parseLong(value);
                        break;
                    case Float:
                        vals[i] = Float.parseFloat(value);
                        break;
                    case Short:
                        vals[i] = Short.parseShort(value);
                        break;
                    case Boolean:
                        vals[i] = Boolean.parseBoolean(value);
                        break;
                    case String:
                        vals[i] = value;
                        break;
                    case Date:
                        vals[i] = StringUtil.parseDate(value);
                        break;
                    case Text:
                        vals[i] = value;
                        break;
                    case Object:
                        // Object attributes take the raw bytes of the string form, with no hex
                        // decoding.
                        vals[i] = value.getBytes();
                        break;
                    case Enum:
                        // The string must match an enum constant name of the attribute's class
                        // exactly, or valueOf throws.
                        vals[i] = Enum.valueOf(field.clsType, value);
                }
                i++;
            }
            // The vals array follows the attributes order, so the constructor must take its
            // parameters in that same order.
            T obj = (T) type.constructor.newInstance(vals);
            obj.setId(id);
            return obj;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
}
