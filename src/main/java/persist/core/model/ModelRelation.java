/*
 * Describes a relationship between two model entities. The constructor builds a long name from the
 * source entity's prefixed name, the relation name and the target entity's prefixed name. It fills
 * in default roles and chooses a lowercase foreign-key name based on the relation type. It then
 * tries to load a relation class named after the long name. A parent relation passes its inherited
 * endpoints down to its children, and fromInherited and toInherited compare against those
 * endpoints. Relations are ordered by long name.
 */
package persist.core.model;

import persist.entity.PEntity;
import persist.relation.PRelation;

/**
 * Class that represents a relationship.
 */
public class ModelRelation
        <T extends PRelation, U extends PEntity, V extends PEntity>
        implements Comparable {

    public static enum RelationType {

        OneToOne,
        ManyToOne,
        OneToMany,
        ManyToMany
    }
    public final ModelRelation parent;
    public final boolean abstr;
    public final String name;

    public final String comment;
    public final String longName;

    public final String foreignKey;
    public final Class<T> cls;
    public final ModelEntity<U> from;
    public final ModelEntity<V> to;
    public final String fromRole;
    public final String toRole;

    public final ModelEntity fromInherits;
    public final ModelEntity toInherits;
    public final RelationType type;
    public final boolean ordered;
    public final boolean nullable;
    public final boolean creator;

    public ModelRelation(
            ModelRelation parent,
            String name,
            String comment,
            ModelEntity<U> from,
            String fromRole,
            ModelEntity<V> to,
            String toRole,
            RelationType type,
            boolean ordered,
            boolean nullable,
            boolean creator) {

        this.parent = parent;
        // A relation is abstract if either endpoint is abstract, and then a missing relation class
        // produces no warning.
        this.abstr = from.abstr || to.abstr;
        this.name = name;
        this.comment = comment;
        // For example, from prefixedName "A", name "Has" and to prefixedName "B" gives "AHasB".
        this.longName = from.prefixedName + name + to.prefixedName;
        this.fromRole = fromRole != null ? fromRole : from.prefixedName;
        this.toRole = toRole != null ? toRole : to.prefixedName;
        this.from = from;
        this.to = to;
        // A child relation copies its parent's inherited endpoints, so every relation in a chain
        // shares the top relation's entities; without a parent, the endpoints are this relation's
        // own entities.
        this.fromInherits = parent != null ? parent.fromInherits : from;
        this.toInherits = parent != null ? parent.toInherits : to;
        this.type = type;
        this.ordered = ordered;
        this.nullable = nullable;
        this.creator = creator;

        // With the "AHasB" example, OneToOne and ManyToOne give "hasb", OneToMany gives "ahas",
        // and ManyToMany gives "ahasb".
        switch (type) {
            case OneToOne:
            case ManyToOne:
                // from is the primary key itself
                foreignKey = (name + to.prefixedName).toLowerCase();
                break;
            case OneToMany:
                // to is the primary key itself
                foreignKey = (from.prefixedName + name).toLowerCase();
                break;
            default:
                // many to many
                foreignKey = longName.toLowerCase();
        }

        // If the lookup fails, cls stays null.
        Class<T> c = null;
        try {
            String clsName = ModelIndex.RELATION_INTERFACE_PACKAGE
                    + "." + longName;
            c = (Class<T>) Class.forName(clsName);
        } catch (ClassNotFoundException cnfe) {
            if (!abstr) {
                System.err.println(
                        ModelRelation.class.getSimpleName()
                        + " - WARNING: Missing relation class - "
                        + cnfe.getMessage());
            }
        }
        this.cls = c;
    }

    /**
     * Returns true when a parent chain supplied a source entity different from this relation's
     * own.
     */
    public boolean fromInherited() {
        return !from.equals(fromInherits);
    }

    public boolean toInherited() {
        return !to.equals(toInherits);
    }

    public boolean isCreator() {
        return creator;
    }

    @Override
    public int compareTo(Object obj) {
        if (this.getClass() != obj.getClass()) {
            return -1;
        }

        // Two relations compare as equal exactly when their long names match.
        ModelRelation rel = (ModelRelation) obj;
        if (rel.longName.equals(longName)) {
            return 0;
        } else {
            return longName.compareTo(rel.longName);
        }
    }
}
