/*
 * Describes one attribute of a model entity from its name, type name, size, nullability,
 * uniqueness, allowed values and default. The constructor derives the getter name, maps the type
 * name to an AttributeType and a Java class, and looks up the getter on the owner's class. The
 * class and getter are resolved only when owner.type is non-null; otherwise both stay null. A
 * lookup that fails prints a warning to standard error and leaves that field null instead of
 * throwing.
 */
package persist.core.model;

import java.lang.reflect.Method;
import java.util.Date;

public class ModelAttribute {

    public final String name;
    public final String getter;
    public final Method getMethod;
    public final String type;
    public final Class clsType;
    public final String defaultValue;
    public final boolean nullable;
    public final boolean unique;
    public final boolean hasDefault;
    public final int size;
    public final String[] values;
    public final ModelEntity owner;
    public final AttributeType aType;

    /**
     * Built-in attribute kinds, each paired with the Java type name it is stored as; Text shares
     * String with String, Object is stored as byte[], and Enum has no fixed type, so getPrimitive
     * returns null for it.
     */
    public static enum AttributeType {

        Integer("int"), Long("long"), Float("float"), Short("short"), Boolean("boolean"), String("String"), Date("Date"), Text("String"), Object("byte[]"), Enum(null);

        private final String primitive;

        AttributeType(String primitive) {
            this.primitive = primitive;
        }

        public String getPrimitive() {
            return this.primitive;
        }

    }


    /**
     * The name must be non-empty and the type non-null, because the getter is built from the first
     * character of the name and type.equals is called on the type.
     */
    public ModelAttribute(String name, ModelEntity owner, String type, int size, boolean nullable, boolean unique, String[] values, String defaultValue) {
        this.name = name;
        this.owner = owner;
        // For example, name "active" with type "Boolean" gives "isActive", and name "count" with
        // type "Integer" gives "getCount".
        this.getter = (type.equals("Boolean") ? "is" : "get") + name.substring(0, 1).toUpperCase() + name.substring(1);
        this.size = size;
        this.nullable = nullable;
        this.unique = unique;
        this.values = values;
        this.defaultValue = defaultValue;
        this.hasDefault = defaultValue != null;
        // Starts as Enum so that any type name valueOf rejects falls through to the enum branch.
        AttributeType at = AttributeType.Enum;
        Class c = null;
        try {
            // A name such as "Shape.Kind" becomes the package prefix plus "Shape$Kind", the binary
            // name that Class.forName needs for a nested class.
            at = AttributeType.valueOf(type);
        } catch (IllegalArgumentException iae) {
            // not a built-in type, so it names an enum nested in the entity interfaces
            type = ModelIndex.ENTITY_INTERFACE_PACKAGE + "." + type.replace(".", "$");
        }
        this.aType = at;
        // Without an owner class there is nothing to reflect on, so the type class and the getter
        // are left null.
        if (owner.type != null) {
            switch (this.aType) {
                case Integer:
                    c = int.class;
                    break;
                case Long:
                    c = long.class;
                    break;
                case Float:
                    c = float.class;
                    break;
                case Short:
                    c = short.class;
                    break;
                case Boolean:
                    c = boolean.class;
                    break;
                case String:
                    c = String.class;
                    break;
                case Date:
                    c = Date.class;
                    break;
                case Text:
                    c = String.class;
                    break;
                case Object:
                    c = byte[].class;
                    break;
                case Enum:
                    try {
                        // Uses the rewritten $-form name; if the class is missing, the attribute
                        // keeps a null clsType.
                        c = Class.forName(type);
                    } catch (ClassNotFoundException cnfe) {
                        System.err.println("WARNING: Enum class not found - " + cnfe.getMessage());
                    }
                    break;
            }
            this.clsType = c;

            Method m = null;
            try {
                // Looks up a public getter with no parameters, using the name derived above.
                m = owner.type.getMethod(getter);
            } catch (NoSuchMethodException nsme) {
                System.err.println("WARNING: Method not found - " + nsme.getMessage());
            }
            this.getMethod = m;
        } else {
            this.clsType = null;
            this.getMethod = null;
        }
        // Turns $ back into dots, so the stored type reads as a source-style name such as prefix
        // ".Shape.Kind".
        this.type = type.replace("$", ".");
    }

}
