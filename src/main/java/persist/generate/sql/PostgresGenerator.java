/*
 * Writes a PostgreSQL DDL script from the entities and relations held by ModelIndex. It drops and
 * recreates the schema, emits a CREATE TABLE for each non-abstract entity and join tables for
 * many-to-many relations, then adds unique indexes for ordered relations. Each table's text is
 * built in its own Table holder, which also records the tables it references and the tables that
 * reference it. Once every table is built, a reordering pass moves each referenced table ahead of
 * its referrers so foreign keys resolve in script order. The joined text goes to standard output
 * or to a file.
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

/**
 * Postgres SQL generator class.
 */
public class PostgresGenerator
{

    // sql storing helper

    private static class Table
    {
        /**
         * CREATE TABLE text for this table; it stays empty for abstract entities, which then add
         * nothing to the script.
         */
        private final StringBuilder sb;
        /**
         * Names of tables this one points to by foreign key; it is filled in but not read by the
         * ordering pass.
         */
        private final Set<String> refTo;
        /**
         * Names of tables holding a foreign key to this one; the ordering pass reads only this set
         * when it moves this table ahead of each of them.
         */
        private final Set<String> refBy;
        private final String name;

        private Table(final String name)
        {
            this.name = name;
            sb = new StringBuilder();
            refTo = new HashSet<>();
            refBy = new HashSet<>();
        }
    }

    /**
     * Generates SQL data structure (POSTGRES). Outputs to console.
     * 
     * @param databaseName
     *            - the name of the schema to use for the SQL
     */
    public static void generate(final String databaseName)
    {
        // A null file makes the two-argument overload print the script to standard output.
        generate(databaseName, null);
    }

    /**
     * Generates SQL data structure (POSTGRES). Outputs to file.
     * 
     * @param databaseName
     *            - the name of the schema to use for the SQL
     * @param outputFile
     *            - the file for writing
     */
    public static void generate(final String databaseName, final File outputFile)
    {
        // Script order of tables: it starts in ModelIndex entity order, gets join tables appended
        // after all entity tables, and is then rearranged by the reference pass.
        final List<Table> order = new ArrayList<>();
        // Every entity gets an entry here, abstract ones included, so the lookups of a relation's
        // other end by prefixed name below find a holder even when that end has no table.
        final Map<String, Table> tMap = new HashMap<>();
        // The header drops the schema with CASCADE, recreates it and sets search_path to it, so
        // the unqualified table names below are created in that schema.
        final StringBuilder sql = new StringBuilder("DROP SCHEMA " +
            databaseName + " CASCADE;\n" + "CREATE SCHEMA " + databaseName +
            ";\n" + "SET search_path TO " + databaseName + ";\n\n");
        // Unique indexes for ordered relations are collected here and appended after all tables,
        // once every table they index has been created.
        final StringBuilder indices = new StringBuilder();
        final Collection<ModelEntity> entities = ModelIndex.getEntities();
        Table table;
        for (final ModelEntity ent : entities)
        {
            table = new Table(ent.prefixedName);
            tMap.put(ent.prefixedName, table);
            order.add(table);
        }
        for (final ModelEntity ent : entities)
        {
            if (ent.abstr) continue; // abstract - no table
            table = tMap.get(ent.prefixedName);
            StringBuilder tableBuilder = table.sb;
            tableBuilder.append("CREATE TABLE " + ent.prefixedName + " (\n");
            // Enum CHECK clauses for this table; they are appended after the foreign key columns,
            // not next to their own column.
            StringBuilder checks = new StringBuilder();
            // key
            tableBuilder.append("    " + ent.key + " BIGSERIAL PRIMARY KEY,\n");

            final List<ModelAttribute> attrbs = ent.getAttributes();
            for (final ModelAttribute attrb : attrbs)
            {
                String type = null;
                switch (attrb.aType)
                {
                    case Integer:
                        type = "INT";
                        break;
                    case Long:
                        type = "BIGINT";
                        break;
                    case Float:
                        type = "FLOAT";
                        break;
                    case Short:
                        type = "SMALLINT";
                        break;
                    case Boolean:
                        type = "BOOLEAN";
                        break;
                    case Date:
                        type = "TIMESTAMP WITHOUT TIME ZONE";
                        break;
                    case String:
                        type = "VARCHAR(" + attrb.size + ")";
                        break;
                    case Text:
                        type = "TEXT";
                        break;
                    case Object:
                        type = "BYTEA";
                        break;
                    // Any other attribute type is treated as an enumeration: the column becomes a
                    // VARCHAR as wide as the longest value, and a CHECK limits it to the listed
                    // values. For values A and BB this gives VARCHAR(2) and CHECK (col in ('A',
                    // 'BB')). The trailing ", " is cut only when there is at least one value; with
                    // none the width stays 0.
                    default: // must be enum
                        StringBuilder enumVals = new StringBuilder();
                        int length = 0;
                        for (final String val : attrb.values)
                        {
                            enumVals.append("'" + val + "', ");
                            if (val.length() > length)
                                length = val.length();
                        }
                        if (attrb.values.length > 0)
                            enumVals.delete(enumVals.length() - 2,
                                enumVals.length());
                        checks.append("    CHECK (" + attrb.name + " in (" +
                            enumVals + ")),\n");
                        type = "VARCHAR(" + length + ")";
                        break;
                }
                tableBuilder.append("    " + attrb.name + " " + type);
                // A required column gets NOT NULL. A nullable one gets DEFAULT NULL only when no
                // explicit default follows, so a column never carries two DEFAULT clauses.
                tableBuilder
                    .append(!attrb.nullable ? " NOT NULL" : attrb.hasDefault ? "" : " DEFAULT NULL");
                tableBuilder.append(attrb.unique ? " UNIQUE" : "");
                // Defaults are quoted as SQL literals for every type, so a default of 5 becomes
                // DEFAULT '5'. Only a Date default of exactly NOW() is left unquoted, so that
                // Postgres evaluates it.
                if (attrb.hasDefault)
                    switch (attrb.aType)
                    {
                        case Date:
                            tableBuilder.append(" DEFAULT " +
                                (attrb.defaultValue.equals("NOW()") ? // current
                                                                      // date
                                    attrb.defaultValue : "'" + attrb.defaultValue + "'"));
                            break;
                        default:
                            tableBuilder.append(" DEFAULT '" +
                                attrb.defaultValue + "'");
                            break;
                    }

                // Every column line ends with a comma; the trailing comma of the last section is
                // removed in the cleanup below.
                tableBuilder.append(",\n");
            }
            // create references
            final StringBuilder keys = new StringBuilder();
            // Foreign key column definitions go to keys and their constraints to references. The
            // two are non-empty together, because each relation that sets keyName also appends a
            // reference.
            final StringBuilder references = new StringBuilder();
            final StringBuilder uniques = new StringBuilder();
            // needed for relations to inherited classes
            final Map<String, Set<ModelRelation>> manyOneChecks = new HashMap<>();
            // Same-named relations whose other end is a subclass are grouped here by name, one map
            // for many-to-one and one-to-one and one for one-to-many, so that generateChecks can
            // write one CHECK per group.
            final Map<String, Set<ModelRelation>> oneManyChecks = new HashMap<>();
            final List<ModelRelation> rels = ModelIndex.getRelations(ent);
            for (final ModelRelation rel : rels)
            {
                // Abstract relations add no column here.
                if (rel.abstr) continue;
                String keyName = null;
                switch (rel.type)
                {
                    case OneToOne:
                    case ManyToOne:
                        // For OneToOne and ManyToOne the key column sits on the from entity, so a
                        // subclass of from also gets it. It references the to table and deletes
                        // cascade from there.
                        if (isAncestor(ent, rel.from))
                        {
                            keyName = rel.foreignKey;
                            references.append("    FOREIGN KEY (" + keyName +
                                ") REFERENCES " + rel.to.prefixedName + " (" +
                                rel.to.key + ") ON DELETE CASCADE,\n");
                            // Adding this table to the target's refBy is what later places the
                            // target's CREATE TABLE before this one.
                            table.refTo.add(rel.to.prefixedName);
                            tMap.get(rel.to.prefixedName).refBy
                                .add(ent.prefixedName);
                            // add checks here for one to one
                            if (rel.toInherited())
                            {
                                final Set<ModelRelation> relSet = manyOneChecks
                                    .containsKey(rel.name) ?
                                        manyOneChecks.get(rel.name) :
                                        new HashSet<ModelRelation>();
                                relSet.add(rel);
                                manyOneChecks.put(rel.name, relSet);
                            }
                        }
                        break;
                    case OneToMany:
                        // For OneToMany the key column sits on the to entity or its subclasses and
                        // references the from table.
                        if (isAncestor(ent, rel.to))
                        {
                            keyName = rel.foreignKey;
                            references.append("    FOREIGN KEY (" + keyName +
                                ") REFERENCES " + rel.from.prefixedName + " (" +
                                rel.from.key + ") ON DELETE CASCADE,\n");
                            table.refTo.add(rel.from.prefixedName);
                            tMap.get(rel.from.prefixedName).refBy
                                .add(ent.prefixedName);
                            // add checks here for one to many relations from
                            // inherited classes
                            if (rel.fromInherited())
                            {
                                final Set<ModelRelation> relSet = oneManyChecks
                                    .containsKey(rel.name) ?
                                        oneManyChecks.get(rel.name) :
                                        new HashSet<ModelRelation>();
                                relSet.add(rel);
                                oneManyChecks.put(rel.name, relSet);
                            }
                        }
                        break;
                    default:
                        // nothing
                }
                if (keyName != null)
                {
                    // a relation split over the children is kept required by its check
                    final boolean nullable = rel.nullable || (rel.type == ModelRelation.RelationType.OneToMany ? rel.fromInherited() : rel.toInherited());
                    // For example, a required owner relation split over two subclasses gives two
                    // DEFAULT NULL columns, because each row fills only one of them; the group
                    // CHECK then demands that exactly one is set.
                    keys.append("    " + keyName + " BIGINT " +
                        (nullable ? "DEFAULT" : "NOT") + " NULL,\n");
                    // An ordered relation adds a position column named after the key plus Index,
                    // such as ownerIndex, and a unique index named like table_owner_idx over both
                    // columns, so two rows under the same parent cannot share a position.
                    if (rel.ordered)
                    {
                        keys.append("    " + keyName + "Index INT " +
                            (nullable ? "DEFAULT" : "NOT") + " NULL,\n");
                        // add full index to make sure we never reuse indices
                        indices.append("CREATE UNIQUE INDEX " +
                            ent.prefixedName + "_" + keyName + "_idx ON " +
                            ent.prefixedName + " (" + keyName + "," + keyName +
                            "Index);\n");
                    }
                }
            }

            // Checks are appended into references, so the cleanup below trims a trailing comma
            // left by them just as it does for constraints.
            generateChecks(manyOneChecks, references);
            generateChecks(oneManyChecks, references);

            // generate uniques
            final List<List<String>> entUniques = ent.uniques;
            // Each group becomes UNIQUE(a, b): the last ", " is replaced by the closing
            // parenthesis, and the leading comma lets the group follow the line that was already
            // trimmed.
            for (final List<String> uniqueAttrbs : entUniques)
            {
                uniques.append(",\n    UNIQUE(");
                for (final String uniqueAttrb : uniqueAttrbs)
                    uniques.append(uniqueAttrb + ", ");
                final int lastComma = uniques.lastIndexOf(",");
                if (lastComma != -1)
                    uniques.replace(lastComma, lastComma + 2, ")");
            }

            // cleanup
            if (references.length() > 2)
                references.delete(references.length() - 2,
                    references.length());
            else if (checks.length() > 2)
                checks.delete(checks.length() - 2, checks.length());
            else
                tableBuilder.delete(tableBuilder.length() - 2,
                    tableBuilder.length());
            // The pieces go out in the order keys, checks, references, uniques. The cleanup above
            // stripped the trailing comma from the last non-empty one among references, checks and
            // the column lines. Keys needs no trim because it is non-empty only when references is
            // too, and uniques supply their own leading commas.
            tableBuilder.append(keys).append(checks).append(references)
                .append(uniques).append("\n);\n\n"); // end of tableBuilder
        }
        // relational tables
        for (final ModelRelation rel : ModelIndex.getRelations())
            if (rel.type == ModelRelation.RelationType.ManyToMany && !rel.abstr)
                createRelationalTables(rel, tMap, order);

        // order SQL
        boolean conflict = true;
        int loop = 0;
        // Passes repeat until one makes no move, up to 1000. In a pass, any table placed after a
        // table that refers to it is moved to just before that referrer. For example, with order
        // [Pet, Owner] and Pet referring to Owner, Owner's refBy holds Pet; index 0 < 1, so Owner
        // is inserted at 0, giving [Owner, Pet]. A reference cycle keeps moving tables until the
        // cap.
        while (conflict && loop < 1000)
        {
            conflict = false;
            loop++;
            for (final Table t : tMap.values())
                for (final String rName : t.refBy)
                {
                    final Table ref = tMap.get(rName);
                    if (order.indexOf(ref) < order.indexOf(t))
                    {
                        order.remove(t);
                        // indexOf(ref) is taken after the removal, so t lands directly before ref.
                        order.add(order.indexOf(ref), t);
                        conflict = true;
                    }
                }
        }
        // The warning is printed whenever the pass cap is reached, since a reference cycle would
        // keep the passes going that long.
        if (loop > 999)
            System.out.println("WARNING: May have cyclical reference.");
        // Abstract entities contribute empty text. Join tables stay after the entity tables,
        // because nothing lists them in a refBy set and the pass never moves them.
        for (final Table t : order) // ordered
            sql.append(t.sb);
        sql.append(indices);
        // output sql
        if (outputFile == null)
            System.out.println(sql);
        else
            try
            {
                // A write failure is only printed, and the method still returns normally.
                IOUtil.stringToFile(sql.toString(), outputFile, false);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
            }
    }

    /**
     * Determines if one entity is the ancestor of the other (or if they are
     * equal).
     * 
     * @param ent
     *            - the presumed descendant
     * @param anc
     *            - the presumed ancestor
     * @return true if the second parameter is the ancestor of the first (or
     *         equal to it), false otherwise
     */
    private static boolean isAncestor(ModelEntity ent, final ModelEntity anc)
    {
        // An entity counts as its own ancestor; otherwise the parent chain is walked up to the
        // root, comparing each step with equals.
        if (ent.equals(anc)) return true;
        while (ent.parent != null)
        {
            ent = ent.parent;
            if (ent.equals(anc)) return true;
        }
        return false;
    }

    /**
     * Creates the relational tables generated to fully implement many to many
     * relationships in a relational database.
     * 
     * @param rel
     *            - the relationship to generate support for
     * @param tMap
     *            - the table map to add the new relations
     * @param order
     *            - the order list
     */
    private static void createRelationalTables(final ModelRelation rel,
        final Map<String, Table> tMap, final List<Table> order)
    {
        // An abstract end has no table, so the relation is expanded to its leaf entities, with one
        // createRelationalTable call per leaf pair. For example, two from-leaves and three
        // to-leaves give six calls.
        if (rel.from.abstr)
        {
            final Set<ModelEntity> leaves = ModelIndex.getLeaves(rel.from);
            for (final ModelEntity leaf : leaves)
                if (rel.to.abstr)
                {
                    final Collection<ModelEntity> toLeaves = ModelIndex
                        .getLeaves(rel.to);
                    for (final ModelEntity leaf2 : toLeaves)
                        createRelationalTable(leaf, rel, leaf2, tMap, order);
                }
                else
                    createRelationalTable(leaf, rel, rel.to, tMap, order);
        }
        else if (rel.to.abstr)
        {
            final Set<ModelEntity> leaves = ModelIndex.getLeaves(rel.to);
            for (final ModelEntity leaf : leaves)
                createRelationalTable(rel.from, rel, leaf, tMap, order);
        }
        else
            createRelationalTable(rel.from, rel, rel.to, tMap, order);
    }

    /**
     * Adds a relational table to the generated SQL.
     * 
     * @param from
     *            - the from class of the relationship
     * @param rel
     *            - the relationship itself
     * @param to
     *            - the to class of the relationship
     * @param tMap
     *            - the table map to add the new relation
     * @param order
     *            - the order list
     */
    private static void createRelationalTable(final ModelEntity from,
        final ModelRelation rel, final ModelEntity to,
        final Map<String, Table> tMap, final List<Table> order)
    {
        // The join table is registered in the map and appended to order after the entity tables.
        // Its columns are the lowercased role names, each a required key that references one end
        // with cascading deletes.
        final Table t = new Table(rel.longName);
        tMap.put(rel.longName, t);
        order.add(t);
        final String fromLower = rel.fromRole.toLowerCase();
        final String toLower = rel.toRole.toLowerCase();
        StringBuilder tb = t.sb;
        tb.append("CREATE TABLE " + rel.longName + " (\n");
        tb.append("    " + fromLower + " BIGINT NOT NULL,\n");
        tb.append("    " + toLower + " BIGINT NOT NULL,\n");
        // An ordered relation adds an index column and includes it in the UNIQUE constraint, so
        // the same pair may appear again at a different position.
        if (rel.ordered)
            tb.append("    index INT NOT NULL,\n");
        tb.append("    UNIQUE(" + fromLower + ", " + toLower +
            (rel.ordered ? ", index" : "") + "),\n");
        tb.append("    FOREIGN KEY (" + fromLower + ") REFERENCES " +
            from.prefixedName + " (" + from.key + ") ON DELETE CASCADE,\n");
        tb.append("    FOREIGN KEY (" + toLower + ") REFERENCES " +
            to.prefixedName + " (" + to.key + ") ON DELETE CASCADE");
        tb.append("\n);\n\n"); // end of tb
        // Only refTo is filled, so the ordering pass leaves this table where it was appended.
        t.refTo.add(from.prefixedName);
        t.refTo.add(to.prefixedName);
    }

    /**
     * Generates additional checks for each set of relations to sub classes,
     * so that exactly one of the keys is set (or none, if all relations of
     * the set are nullable).
     * 
     * @param checks
     *            - the checks to generate (base class to sub classes)
     * @param references
     *            - the string builder to put the checks in
     */
    private static void generateChecks(
        final Map<String, Set<ModelRelation>> checks,
        final StringBuilder references)
    {
        Set<ModelRelation> set;
        boolean m1, nullable;
        Set<ModelEntity> leaves;
        String relName;
        for (final String key : checks.keySet())
        {
            set = checks.get(key);

            // Per group, leaves collects the subclass end of each relation, m1 records a
            // many-to-one or one-to-one member, and nullable stays true only if every relation in
            // the group is nullable.
            m1 = false;
            leaves = new HashSet<>();
            nullable = true;
            relName = null;
            for (final ModelRelation rel : set)
            {
                relName = rel.name;
                if (rel.type.equals(ModelRelation.RelationType.OneToMany))
                    leaves.add(rel.from);
                else
                {
                    leaves.add(rel.to);
                    m1 = true;
                }
                nullable = rel.nullable && nullable;
            }
            StringBuilder check = new StringBuilder("    CHECK (\n");
            String notNullName;
            String isNullName;
            for (final ModelEntity notNull : leaves)
            {
                // A column name joins the relation name and the leaf's prefixed name, relation
                // first when m1 is set and leaf first otherwise, all lowercased. For example,
                // relation owner with leaves Cat and Dog gives ownercat and ownerdog.
                notNullName = m1 ?
                    (relName + notNull.prefixedName).toLowerCase() :
                    (notNull.prefixedName + relName).toLowerCase();
                // One clause per leaf requires that leaf's column to be set and all the others to
                // be null. For the example above this gives (ownercat IS NOT NULL AND ownerdog IS
                // NULL) OR (ownerdog IS NOT NULL AND ownercat IS NULL).
                final StringBuilder condition = new StringBuilder("        (" +
                    notNullName + " IS NOT NULL");
                for (final ModelEntity isNull : leaves)
                {
                    isNullName = m1 ?
                        (relName + isNull.prefixedName).toLowerCase() :
                        (isNull.prefixedName + relName).toLowerCase();
                    if (notNull.prefixedName.equals(isNull.prefixedName))
                        continue;
                    condition.append(" AND " + isNullName + " IS NULL");
                }
                condition.append(")\n        OR\n");
                check.append(condition);
            }
            // When every relation in the group is nullable, a single all-null clause follows the
            // final OR. The break stops after the first leaf, because that clause names every
            // column whichever leaf starts it.
            if (nullable)
                for (final ModelEntity leaf : leaves)
                {
                    final String leafName = m1 ?
                        (relName + leaf.prefixedName).toLowerCase() :
                        (leaf.prefixedName + relName).toLowerCase();
                    final StringBuilder condition = new StringBuilder(
                        "        (" + leafName + " IS NULL");
                    for (final ModelEntity leaf2 : leaves)
                    {
                        final String leaf2Name = m1 ?
                            (relName + leaf2.prefixedName).toLowerCase() :
                            (leaf2.prefixedName + relName).toLowerCase();
                        if (leaf.prefixedName.equals(leaf2.prefixedName))
                            continue;
                        condition.append(" AND " + leaf2Name + " IS NULL");
                    }
                    check.append(condition + ")\n");
                    break;
                }
            else
            // remove last OR
            check.delete(check.length() - 12, check.length());
            // Without the all-null clause, the trailing newline, eight spaces, OR and newline (12
            // characters) were cut above, so the last clause ends the CHECK.
            check.append("\n    )");
            // The trailing comma is left for the caller's cleanup, like any other reference line.
            references.append(check.toString() + ",\n");
        }
    }

    /**
     * Main method for running through command line.
     * 
     * @param args
     *            - Input Arguments: Schema/database name
     */
    public static void main(final String[] args)
    {
        // A single argument, the schema name, is required, and the script is printed to standard
        // output.
        if (args.length < 1)
        {
            System.out.println("usage: database");
            return;
        }
        generate(args[0]);
    }
}
