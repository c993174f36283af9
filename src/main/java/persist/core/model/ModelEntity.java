/*
 * Describes one entity of the model: its name, key, flags, attributes in declaration order,
 * uniqueness groups and parent entity, and binds it by reflection to its generated interface and
 * implementation classes. The constructor resolves those classes from the ModelIndex package
 * settings; ModelIndex then fills in the attributes through addAttribute and calls init, which
 * finds the implementation constructor whose parameter types follow the attribute order. isCreated
 * and hasAttribute ask ModelIndex for the relations that touch this entity. Equality, hashing and
 * ordering rest on prefixedName alone, apart from a class check.
 */
package persist.core.model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import persist.entity.PEntity;

public class ModelEntity<T extends PEntity> implements Comparable {

    /**
     * Null when no class named by the interface package plus prefixedName can be loaded; the
     * implementation class is that name with "Impl" appended.
     */
    public final Class<T> type;
    public final Class<? extends T> impl;
    /**
     * Null until init finds a matching constructor; ModelIndex skips init for abstract entities.
     */
    public Constructor constructor;
    public final String name;
    public final String comment;
    public final String prefixedName;
    public final String key;
    public final boolean abstr;
    public final boolean user;

    /**
     * A repeated attribute name replaces the map entry, but both copies stay in order, and order
     * drives the constructor parameter list.
     */
    public final Map<String, ModelAttribute> attributes;
    private final List<ModelAttribute> order;
    public final List<List<String>> uniques;
    public final ModelEntity parent;        // the parent class of this one (extension)

    public ModelEntity(String name, String comment, String key, boolean abstr, boolean user, ModelEntity parent, List<List<String>> uniques) {
        this.name = name;
        this.comment = comment;
        this.prefixedName = ModelIndex.PREFIX + name;
        this.key = key;
        this.abstr = abstr;
        this.user = user;
        this.attributes = new HashMap<>();
        this.order = new ArrayList<>();
        this.uniques = uniques == null ? new ArrayList<List<String>>() : uniques;
        this.parent = parent;

        Class<T> in = null;
        Class<? extends T> im = null;
        try {
            String interfaceName = ModelIndex.ENTITY_INTERFACE_PACKAGE + "." + prefixedName;
            in = (Class<T>) Class.forName(interfaceName);
            im = (Class<? extends T>) Class.forName(ModelIndex.ENTITY_IMPLEMENTATION_PACKAGE + "." + prefixedName + "Impl");
            
        } catch (ClassNotFoundException cnfe) {
            System.err.println(ModelEntity.class.getSimpleName() + " - WARNING: Missing entity class - " + cnfe.getMessage());
        }
        this.type = in;
        this.impl = im;
    }

    protected void init() {
        if (type != null && impl != null) {
            // the implementation constructor takes the attributes in declaration order
            Class[] params = new Class[order.size()];
            int i = 0;
            for (ModelAttribute attrb : order) {
                params[i] = attrb.clsType;
                i++;
            }
            
            Constructor c = null;
            try {
                // For attributes of String then Integer type, this looks up Impl(String, Integer);
                // when no constructor matches, the lookup only logs and constructor stays null.
                c = impl.getDeclaredConstructor(params);
            } catch (NoSuchMethodException nsme) {
                System.err.println("WARNING: Method not found - " + nsme.getMessage());
            }

            this.constructor = c;
        }
    }

    /**
     * Builds a new list running from the root ancestor down to this entity, so C extending B
     * extending A gives [A, B, C].
     */
    public List<ModelEntity> getInsertOrder() {
        List<ModelEntity>parents = parent != null ? parent.getInsertOrder() : new ArrayList<ModelEntity>();
        parents.add(this);
        return parents;
    }

    public List<ModelAttribute> getAttributes() {
        return order;
    }

    public void addAttribute(ModelAttribute attrb) {
        this.attributes.put(attrb.name, attrb);
        this.order.add(attrb);
    }

    /**
     * True only for a non-user entity that takes part, directly or by inheritance, in at least one
     * relation marked as creator.
     */
    public boolean isCreated() {
        if(!user) {
            for(ModelRelation rel : ModelIndex.getRelations(this)) {
                if(rel.creator) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public ModelAttribute getAttribute(String name) {
        return this.attributes.get(name);
    }

    /**
     * Relations also count as attributes: a many-to-many relation adds the name "index", and any
     * other kind adds its foreignKey and that name followed by "Index"; relations whose abstr flag
     * is set are skipped.
     */
    public boolean hasAttribute(String name) {
        for (ModelRelation rel : ModelIndex.getRelations(this)) {
            if (rel.abstr) {
                continue;
            }
            
            if(rel.type == ModelRelation.RelationType.ManyToMany) {
                if(name.equals("index")) {
                    return true;
                }
            } else if (name.equals(rel.foreignKey) || name.equals(rel.foreignKey + "Index")) {
                return true;
            }
        }
        return this.attributes.containsKey(name) || this.key.equals(name);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + (this.prefixedName != null ? this.prefixedName.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelEntity<T> other = (ModelEntity<T>) obj;
        if ((this.prefixedName == null) ? (other.prefixedName != null) : !this.prefixedName.equals(other.prefixedName)) {
            return false;
        }
        return true;
    }

    /**
     * An object of a different runtime class sorts as -1; otherwise the string order of
     * prefixedName decides.
     */
    @Override
    public int compareTo(Object obj) {
        if (getClass() != obj.getClass()) {
            return -1;
        }

        ModelEntity ent = (ModelEntity) obj;
        if (ent.prefixedName.equals(this.prefixedName)) {
            return 0;
        }
        return this.prefixedName.compareTo(ent.prefixedName);
    }

}
