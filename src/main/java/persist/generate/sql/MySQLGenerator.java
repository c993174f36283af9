/*
 * Builds a MySQL script that drops and recreates the named database from the entity model returned
 * by ModelIndex. It emits one InnoDB table per non-abstract entity, holding its attributes and its
 * foreign-key columns, followed by join tables for many-to-many relations. Each table's SQL text
 * is stored in a Table, together with the names of the tables it references, in both a name map
 * and an ordered list. A reordering pass then moves referenced tables ahead of the tables that
 * reference them. The finished script is printed or written to a file.
 */
package persist.generate.sql;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import persist.core.model.ModelAttribute;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.util.IOUtil;

public class MySQLGenerator {
    /**
     * Holds one table's CREATE statement together with the names of the tables its foreign keys
     * point at, which the ordering pass reads.
     */
    private static class Table {
        private final StringBuilder sb;
        private final Set<String> refs;

        private Table(StringBuilder sb, Set<String> refs) {
            this.sb = sb;
            this.refs = refs;
        }
    }

    /**
     * Passing a null file makes the generator print the script to standard output.
     */
    public static void generate(String databaseName) {
        generate(databaseName, null);
    }

    /**
     * The order list fixes the output sequence, and tMap finds a table by its prefixed name when
     * resolving references; both must hold the same Table objects.
     */
    public static void generate(String databaseName, File outputFile) {
        List<Table> order = new ArrayList<Table>();
        Map<String, Table> tMap = new HashMap<String, Table>();
        // The database is dropped first, so running the script discards any existing data in it.
        StringBuilder sql = new StringBuilder("DROP DATABASE IF EXISTS "+databaseName+";\n" +
                                              "CREATE DATABASE IF NOT EXISTS "+databaseName+";\n" +
                                              "USE "+databaseName+";\n\n");
        Collection<ModelEntity> entities = ModelIndex.getEntities();

        for (ModelEntity ent : entities) {
            // Abstract entities get no table of their own; their relations are expanded onto
            // concrete leaves elsewhere.
            if (ent.abstr) {
                continue;
            }

            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS "+ent.prefixedName+" (\n");
            // SERIAL is MySQL shorthand for BIGINT UNSIGNED NOT NULL AUTO_INCREMENT UNIQUE, which
            // is why every foreign-key column below is declared BIGINT UNSIGNED.
            sb.append("    "+ent.key+" SERIAL PRIMARY KEY,\n");

            List<ModelAttribute> attrbs = ent.getAttributes();

            for (ModelAttribute attrb : attrbs) {
                String type = null;

                switch (attrb.aType) {
                    case Boolean: {
                        type = "BOOLEAN";
                        break;
                    }
                    case Date: {
                        type = "DATETIME";
                        break;
                    }
                    case Float: {
                        type = "FLOAT";
                        break;
                    }
                    case Integer: {
                        // A size of -1 means no display width, so INT is emitted alone; a size of
                        // 11 gives INT(11). The same rule applies to BIGINT and SMALLINT.
                        type = "INT" + (attrb.size != -1 ? "("+attrb.size+")" : "");
                        break;
                    }
                    case Long: {
                        type = "BIGINT" + (attrb.size != -1 ? "("+attrb.size+")" : "");
                        break;
                    }
                    case Object: {
                        type = "BLOB";
                        break;
                    }
                    case Short: {
                        type = "SMALLINT" + (attrb.size != -1 ? "("+attrb.size+")" : "");
                        break;
                    }
                    case String: {
                        // Unlike the numeric types, VARCHAR always takes the size, even when it is
                        // -1.
                        type = "VARCHAR("+attrb.size+")";
                        break;
                    }
                    case Text: {
                        type = "TEXT";
                        break;
                    }
                    // Any other attribute type is treated as an enumeration. For values x and y,
                    // the loop builds "'x', 'y', " and the trailing ", " is cut, giving ENUM('x',
                    // 'y').
                    default: {
                        StringBuilder vb = new StringBuilder();
                        for (String val : attrb.values) {
                            vb.append("'"+val+"', ");
                        }
                        if (attrb.values.length > 0) {
                            vb.delete(vb.length()-2, vb.length());
                        }
                        type = "ENUM("+vb+")";
                        break;
                    }
                }

                // Each column line ends with ",\n" because keys, references or checks may follow;
                // the surplus comma is trimmed further down.
                sb.append("    "+attrb.name+" "+type+(!attrb.nullable ? " NOT NULL" : ""));
                sb.append(attrb.unique ? " UNIQUE" : "");
                sb.append(",\n");
            }

            StringBuilder keys = new StringBuilder();
            StringBuilder references= new StringBuilder();
            Set<String> refSet = new HashSet<String>();
            // Maps a relation's origin plus its name to the set of relations that yield
            // alternative nullable columns, so that each group gets one CHECK.
            Map<String, Set<ModelRelation>> manyOneChecks = new HashMap<String, Set<ModelRelation>>();
            Map<String, Set<ModelRelation>> oneManyChecks = new HashMap<String, Set<ModelRelation>>();
            List<ModelRelation> rels = ModelIndex.getRelations(ent);

            for (ModelRelation rel : rels) {
                switch (rel.type) {
                    case ManyToOne:
                    case OneToOne: {
                        // For to-one relations, the column goes into the table whose entity is
                        // rel.from or a descendant of it, so inherited relations also land in
                        // subclass tables.
                        if (isAncestor(ent, rel.from)) {
                            if (!rel.toInherited()) {
                                if (rel.nullable) {
                                    keys.append("    " + rel.name + " BIGINT UNSIGNED DEFAULT NULL,\n");
                                }
                                else {
                                    keys.append("    " + rel.name + " BIGINT UNSIGNED NOT NULL,\n");
                                }
                                references.append("    FOREIGN KEY (" + rel.name + ") REFERENCES " + rel.to.prefixedName + " (" + rel.to.key + "),\n");
                                refSet.add(rel.to.prefixedName);
                            }
                            else {
                                // the check keeps a required relation required
                                keys.append("    " + rel.to.prefixedName + " BIGINT UNSIGNED DEFAULT NULL,\n");
                                references.append("    FOREIGN KEY (" + rel.to.prefixedName + ") REFERENCES " + rel.to.prefixedName + " (" + rel.to.key + "),\n");
                                refSet.add(rel.to.prefixedName);
                                if (!rel.nullable) {
                                    // Grouping by origin and name puts every concrete-target
                                    // column of one required relation into a single set, so one
                                    // check covers them together.
                                    String key = rel.from + rel.name;
                                    Set<ModelRelation> relSet = manyOneChecks.containsKey(key) ? manyOneChecks.get(key) : new HashSet<ModelRelation>();
                                    relSet.add(rel);
                                    manyOneChecks.put(key, relSet);
                                }
                            }
                        }
                        break;
                    }
                    case OneToMany: {
                        // For one-to-many, the foreign key sits on the many side, so the column
                        // goes into the table of rel.to or its descendants and references
                        // rel.from.
                        if (isAncestor(ent, rel.to)) {
                            if (!rel.fromInherited()) {
                                if (rel.nullable) {
                                    keys.append("    " + rel.name + " BIGINT UNSIGNED DEFAULT NULL,\n");
                                }
                                else {
                                    keys.append("    " + rel.name + " BIGINT UNSIGNED NOT NULL,\n");
                                }
                                references.append("    FOREIGN KEY (" + rel.name + ") REFERENCES " + rel.from.prefixedName + " (" + rel.from.key + "),\n");
                                refSet.add(rel.from.prefixedName);
                            }
                            else {
                                // the check keeps a required relation required
                                keys.append("    " + rel.from.prefixedName + " BIGINT UNSIGNED DEFAULT NULL,\n");
                                references.append("    FOREIGN KEY (" + rel.from.prefixedName + ") REFERENCES " + rel.from.prefixedName + " (" + rel.from.key + "),\n");
                                refSet.add(rel.from.prefixedName);
                                if (!rel.nullable) {
                                    String key = rel.to + rel.name;
                                    Set<ModelRelation> relSet = oneManyChecks.containsKey(key) ? oneManyChecks.get(key) : new HashSet<ModelRelation>();
                                    relSet.add(rel);
                                    oneManyChecks.put(key, relSet);
                                }
                            }
                        }
                    }
                    default: {
                        break;
                    }
                }
            }

            // Each set becomes one CHECK listing the columns named after its target tables,
            // allowing exactly one of them to be non-null.
            for (Set<ModelRelation> set : manyOneChecks.values())  {
                Set<ModelEntity> toLeaves = new HashSet<ModelEntity>();
                for (ModelRelation rel : set) {
                    toLeaves.add(rel.to);
                }
                references.append(generateCheck(toLeaves)+",\n");
            }
            for (Set<ModelRelation> set : oneManyChecks.values()) {
                Set<ModelEntity> fromLeaves = new HashSet<ModelEntity>();
                for (ModelRelation rel : set) {
                    fromLeaves.add(rel.from);
                }
                references.append(generateCheck(fromLeaves)+",\n");
            }

            // More than two characters means at least one reference or check line exists, so its
            // final ",\n" is removed; otherwise the trailing ",\n" is trimmed from the column text
            // instead.
            if (references.length() > 2) {
                references.delete(references.length() - 2, references.length());
            }
            else {
                sb.delete(sb.length()-2, sb.length());
            }
            sb.append(keys).append(references).append("\n) ENGINE=InnoDB;\n\n");

            // The table is registered under its prefixed name, which is the same string other
            // tables store in their refs sets.
            Table t = new Table(sb, refSet);
            tMap.put(ent.prefixedName, t);
            order.add(t);
        }

        // Join tables are added after all entity tables and also join the ordering pass through
        // tMap and order.
        for (ModelRelation assoc : ModelIndex.getRelations()) {
            if (assoc.type == ModelRelation.RelationType.ManyToMany) {
                createRelationalTables(assoc, tMap, order);
            }
        }

        // Each pass scans every table, and any reference appearing later in the order is moved in
        // front. With order [T, R] and T referencing R, R at index 1 is removed and inserted at
        // T's index 0, giving [R, T]. Passes repeat until one makes no move, capped at 1000
        // passes.
        boolean conflict = true;
        int loop = 0;
        while (conflict && loop < 1000) {
            conflict = false;
            loop++;
            for (Table t : tMap.values()) {
                for (String rName : t.refs) {
                    Table ref = tMap.get(rName);
                    // The removal comes first, so order.indexOf(t) is read after R has left the
                    // list, and R is inserted directly before T.
                    if (order.indexOf(ref) > order.indexOf(t)) {
                        order.remove(ref);
                        order.add(order.indexOf(t), ref);
                        conflict = true;
                    }
                }
            }
        }

        // Reaching the pass cap means moves never stopped, as happens when two tables reference
        // each other, so the order may still have a table before one it references.
        if (loop > 999) {
            System.out.println("WARNING: May have cyclical reference.");
        }

        for (Table t : order) {
            sql.append(t.sb);
        }

        // A write failure is printed as a stack trace and not rethrown, so callers get no sign
        // that the file was not written.
        if (outputFile == null) {
            System.out.println(sql);
        }
        else {
            try {
                IOUtil.stringToFile(sql.toString(), outputFile, false);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Returns true when ent equals anc or any entity up its parent chain does, walking until a
     * null parent.
     */
    private static boolean isAncestor(ModelEntity ent, ModelEntity anc) {
        if (ent.equals(anc)) {
            return true;
        }
        while (ent.parent != null) {
            ent = ent.parent;
            if (ent.equals(anc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Abstract endpoints are replaced by their leaf entities, creating one join table per leaf
     * pair; two abstract ends with 2 and 3 leaves give 6 tables.
     */
    private static void createRelationalTables(ModelRelation rel, Map<String, Table> tMap, List<Table> order) {
        String name = rel.name;
        if (rel.from.abstr) {
            Set<ModelEntity> leaves = ModelIndex.getLeaves(rel.from);
            for (ModelEntity leaf : leaves) {
                if (rel.to.abstr) {
                    Collection<ModelEntity> toLeaves = ModelIndex.getLeaves(rel.to);
                    for (ModelEntity leaf2 : toLeaves) {
                        createRelationalTable(leaf, name, leaf2, tMap, order);
                    }
                }
                else {
                    createRelationalTable(leaf, name, rel.to, tMap, order);
                }
            }
        }
        else if (rel.to.abstr) {
            Set<ModelEntity> leaves = ModelIndex.getLeaves(rel.to);
            for (ModelEntity leaf : leaves) {
                createRelationalTable(rel.from, name, leaf, tMap, order);
            }
        }
        else {
            // Only when both ends are concrete are the relation's role names used as column names;
            // leaf expansions use the entities' prefixed names instead.
            createRelationalTable(rel.from, rel.fromRole, name, rel.to, rel.toRole, tMap, order);
        }
    }

    private static void createRelationalTable(ModelEntity from, String rel, ModelEntity to, Map<String, Table> tMap, List<Table> order) {
        createRelationalTable(from, from.prefixedName, rel, to, to.prefixedName, tMap, order);
    }

    /**
     * The table name joins the three names with no separator, so from "a", relation "likes" and to
     * "b" produce "alikesb".
     */
    private static void createRelationalTable(ModelEntity from, String fromColumn, String rel, ModelEntity to, String toColumn, Map<String, Table> tMap, List<Table> order) {
        String name = from.prefixedName + rel + to.prefixedName;
        StringBuilder tb = new StringBuilder("CREATE TABLE IF NOT EXISTS "+name+" (\n");
        tb.append("    "+fromColumn+" BIGINT UNSIGNED NOT NULL,\n");
        tb.append("    "+toColumn+" BIGINT UNSIGNED NOT NULL,\n");
        // The unique pair stops the same two rows from being linked twice through this table.
        tb.append("    UNIQUE("+fromColumn+","+toColumn+"),\n");
        tb.append("    FOREIGN KEY ("+fromColumn+") REFERENCES "+from.prefixedName+" ("+from.key+"),\n");
        tb.append("    FOREIGN KEY ("+toColumn+") REFERENCES "+to.prefixedName+" ("+to.key+")");
        tb.append("\n) ENGINE=InnoDB;\n\n");
        Set<String> rSet = new HashSet<String>();
        rSet.add(from.prefixedName);
        rSet.add(to.prefixedName);
        Table t = new Table(tb, rSet);

        tMap.put(name, t);
        order.add(t);
    }

    /**
     * For leaves A and B, the check builds (A IS NOT NULL AND B IS NULL ) OR (B IS NOT NULL AND A
     * IS NULL ), so exactly one column is set.
     */
    private static String generateCheck(Set<ModelEntity> leaves) {
        StringBuilder check = new StringBuilder("    CHECK (\n");
        for (ModelEntity notNull : leaves) {
            StringBuilder condition = new StringBuilder("        ("+notNull.prefixedName+" IS NOT NULL ");
            for (ModelEntity isNull : leaves) {
                if (notNull.prefixedName.equals(isNull.prefixedName)) continue;
                condition.append("AND "+isNull.prefixedName+" IS NULL ");
            }
            condition.append(")\n        OR\n");
            check.append(condition);
        }
        // Twelve characters are the dangling "\n", eight spaces, "OR" and "\n" left after the last
        // alternative.
        check.delete(check.length()-12, check.length());
        check.append("\n    )");
        return check.toString();
    }

    /**
     * Takes the database name as the only argument and prints the script, since no output file is
     * passed.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("usage: database");
            return;
        }
        generate(args[0]);
    }
}
