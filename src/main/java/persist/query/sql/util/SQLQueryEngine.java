/*
 * Compiles SQL text that fetches or counts entities of one model type, optionally under a role
 * name that becomes the main table's alias. Callers register relation traversals and filters
 * first. getQuery or getCountQuery then calls buildWhere, which puts join conditions, filter
 * predicates and ordering into the shared where field and returns the tables that buildFrom turns
 * into the FROM clause. Because where is rewritten on every build, each query method reads it only
 * after its own fresh buildWhere call.
 */
package persist.query.sql.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import persist.core.model.ModelAttribute;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.entity.PEntity;
import persist.query.QueryException;
import persist.query.filter.AttributeConstraint;
import persist.query.filter.ConstraintGroup;
import persist.query.filter.Filter;

public class SQLQueryEngine<T extends PEntity> {

    /**
     * Entity model looked up once from the class; it supplies the table name, the key column and
     * the attribute columns.
     */
    private final ModelEntity<T> type;
    /**
     * Joins kept in the order they were added; each later one is linked to an earlier one by
     * addTraversal.
     */
    private final List<Traversal> traversals;
    private final List<Filter> filters;
    /**
     * When set, it replaces the table's prefixed name as the alias in SELECT, FROM, the default
     * ORDER BY and the first traversal's role check.
     */
    private String role;

    private boolean isDistinct;

    /**
     * Output of the last buildWhere call: WHERE predicates followed by ORDER BY, or only ORDER BY
     * when there are no predicates; null until the first build.
     */
    private String where;

    public SQLQueryEngine(Class<T> type) {
        this.type = ModelIndex.getEntity(type);
        this.filters = new ArrayList<>();
        this.traversals = new ArrayList<>();
        isDistinct = false;
        where = null;
    }

    public SQLQueryEngine(Class<T> type, String role) {
        this(type);
        this.role = role;
    }

    public String getQuery() {
        // Passing -1 for both values leaves out LIMIT and OFFSET.
        return getQuery(-1, -1);
    }

    public String getQuery(int offset, int limit) {
        // Generate select
        Collection<ModelAttribute> flds = type.attributes.values();
        boolean hasRole = role != null;
        String distinct = !selectsDistinct() ? "" : "DISTINCT ";
        // The key column comes first, then every attribute column, each qualified by the role
        // alias or the prefixed table name.
        StringBuilder select = new StringBuilder("SELECT " + distinct + (hasRole ? role : type.prefixedName) + "." + type.key + ", ");
        for (ModelAttribute fld : flds) {
            select.append((hasRole ? role : type.prefixedName) + "." + fld.name + ", ");
        }
        // Removes only the final comma; the trailing space it keeps separates the column list from
        // the FROM text.
        select.delete(select.length() - 2, select.length() - 1);
        // Generate where
        Set<String> usedTables = buildWhere();
        select.append(buildFrom(usedTables)).append(where);
        // Build limit
        if (limit > 0) {
            select.append(" LIMIT " + limit);
        }
        // Build offset
        if (offset > 0) {
            select.append(" OFFSET " + offset);
        }
        // Return compiled query
        return select.toString();
    }

    public String getCountQuery() {
        // Under distinct selection it counts distinct key values of the main alias, e.g. "SELECT
        // count(DISTINCT role.key) ", instead of counting every joined row.
        String counted = !selectsDistinct() ? "*" : "DISTINCT " + (role != null ? role : type.prefixedName) + "." + type.key;
        StringBuilder select = new StringBuilder("SELECT count(" + counted + ") ");
        // Generate where
        Set<String> usedTables = buildWhere();
        // Ordering has no use in a count, so the ORDER BY that buildWhere appended is cut off; the
        // shortened text also overwrites the where field.
        if (where.contains("ORDER BY")) {
            where = where.substring(0, where.indexOf("ORDER BY"));
        }
        select.append(buildFrom(usedTables)).append(where);
        // Return compiled query
        return select.toString();
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isDistinct() {
        return isDistinct;
    }

    public void setDistinct(boolean isDistinct) {
        this.isDistinct = isDistinct;
    }

    private boolean selectsDistinct() {
        // Joining more than one traversal forces DISTINCT, even after setDistinct(false).
        return traversals.size() > 1 || isDistinct;
    }

    /**
     * Links rel into the join chain and returns the new traversal. The first traversal must have
     * an endpoint equal to the queried entity. With a role, that side's role name, lowercased,
     * must also equal role, so role must already be lowercase to match. Later traversals search
     * earlier ones from newest to oldest for one whose relation shares an entity with rel. The
     * boolean passed is true when the link goes through rel's from endpoint. If nothing connects,
     * QueryException is thrown and the list is left unchanged.
     */
    public Traversal addTraversal(ModelRelation rel) {
        Traversal traversal = null;
        boolean useRoles = role != null;
        if (traversals.size() > 0) {
            for (int i = traversals.size() - 1; i > -1; i--) {
                Traversal t = traversals.get(i);
                ModelRelation prevRel = t.getRelation();
                // rel.from is checked before rel.to, so a relation that touches an earlier one at
                // both ends attaches through its from side.
                if (prevRel.from.equals(rel.from) || prevRel.to.equals(rel.from)) {
                    traversal = new Traversal(t, rel, true, useRoles);
                } else if (prevRel.from.equals(rel.to) || prevRel.to.equals(rel.to)) {
                    traversal = new Traversal(t, rel, false, useRoles);
                }
                if (traversal != null) {
                    traversals.add(traversal);
                    break;
                }
            }
            if (traversal == null) {
                throw new QueryException(rel.longName + " did not connect with a previous traversal");
            }
            return traversal;
        } else {
            if (role != null) {
                if (type.equals(rel.from) && rel.fromRole.toLowerCase().equals(role)) {
                    traversal = new Traversal(null, rel, true, useRoles);
                } else if (type.equals(rel.to) && rel.toRole.toLowerCase().equals(role)) {
                    traversal = new Traversal(null, rel, false, useRoles);
                }
            } else {
                if (type.equals(rel.from)) {
                    traversal = new Traversal(null, rel, true, useRoles);
                } else if (type.equals(rel.to)) {
                    traversal = new Traversal(null, rel, false, useRoles);
                }
            }
            if (traversal == null) {
                throw new QueryException(rel.longName + " does not have an endpoint that matches the search object");
            }
            traversals.add(traversal);
            return traversal;
        }
    }

    /**
     * Null is ignored, so a caller can pass an optional filter straight through.
     */
    public void addFilter(Filter<? extends PEntity> filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    /**
     * buildWhere always adds the main table, so the set is not empty here; an entry may be a table
     * followed by its alias.
     */
    private String buildFrom(Set<String> tables) {
        StringBuilder builder = new StringBuilder("FROM ");
        for (String table : tables) {
            builder.append(table + ", ");
        }
        // Cuts the ", " left after the last table.
        builder.delete(builder.length() - 2, builder.length());
        return builder.toString();
    }

    /**
     * Returns every table, with its alias, that the conditions or ordering refer to.
     */
    protected Set<String> buildWhere() {
        Set<String> variables = new HashSet<>();
        boolean hasRole = role != null;
        StringBuilder builder = new StringBuilder(" WHERE ");
        // Generate traversals
        if (!traversals.isEmpty()) {
            for (Traversal traversal : traversals) {
                String serialization = traversal.serialize();
                // A traversal that serializes to nothing adds neither a condition nor its tables.
                if (serialization.length() > 0) {
                    builder.append(serialization + " AND ");
                    variables.addAll(traversal.getTables());
                }
            }
            // Drops the " AND " left after the last traversal condition.
            builder.delete(builder.length() - 5, builder.length());
        }
        // Generate filter
        String sortAttribute = null;
        boolean ascending = true;
        if (!filters.isEmpty()) {
            StringBuilder fb = new StringBuilder();
            // Build constraints
            boolean first = true;
            for (Filter filter : filters) {
                if (!filter.isEmpty()) {
                    // The first non-empty filter gets no connector unless traversal conditions
                    // come before it; every later one is joined by its own AND or OR.
                    if (!first || !traversals.isEmpty()) {
                        fb.append(filter.isAnd() ? " AND " : " OR ");
                    }
                    fb.append(convertFilter(filter));
                    first = false;
                }
                // Sorting is read even from empty filters, and a later sorting filter overrides an
                // earlier one.
                if (filter.sorts()) {
                    sortAttribute = filter.sortAttribute();
                    ascending = filter.ascending();
                }
                // The filter's table is registered even when the filter adds no predicate. Its
                // alias is lowercased the same way convertFilter lowercases its column prefix, so
                // the two names agree.
                String table = filter.type.prefixedName + (!filter.hasRole() ? "" : " " + filter.role().toLowerCase());
                variables.add(table);
            }
            builder.append(fb);
        }
        // A length below 8, one more than " WHERE ", means nothing was appended, so the bare
        // keyword is dropped.
        if (builder.length() < 8) {
            builder = new StringBuilder();
        }
        if (sortAttribute != null) {
            builder.append(" ORDER BY " + sortAttribute + " " + (ascending ? "ASC" : "DESC"));
        }
        boolean distinct = selectsDistinct();
        // Build default sort if none provided
        if (builder.indexOf("ORDER BY") == -1) {
            ModelRelation ordered = null;
            for (Traversal traversal : traversals) {
                if (traversal.getRelation().ordered) {
                    ordered = traversal.getRelation();
                }
            }
            // DISTINCT queries order by the main key even when an ordered relation exists.
            if (ordered == null || distinct) {
                builder.append(" ORDER BY " + (hasRole ? role : type.prefixedName) + "." + type.key);
            } else {
                // ManyToMany orders by an index column. ManyToOne and OneToMany order by the
                // foreignKey name plus "Index" on the from-side or to-side table, so foreignKey
                // parent gives parentIndex. Other relation types add no ORDER BY.
                switch (ordered.type) {
                    case ManyToMany:
                        builder.append(" ORDER BY index ASC");
                        break;
                    case ManyToOne:
                        builder.append(" ORDER BY " + (hasRole ? ordered.fromRole.toLowerCase() : ordered.from.prefixedName) + "." + ordered.foreignKey + "Index ASC");
                        break;
                    case OneToMany:
                        builder.append(" ORDER BY " + (hasRole ? ordered.toRole.toLowerCase() : ordered.to.prefixedName) + "." + ordered.foreignKey + "Index ASC");
                        break;
                }
            }
        }
        // The queried table is always included, with role as its alias when set.
        variables.add(type.prefixedName + (hasRole ? " " + role : ""));
        where = builder.toString();
        return variables;
    }

    /**
     * Generate SQL for filter.
     */
    public static String convertFilter(Filter filter) {
        // Each non-empty constraint group becomes a parenthesised clause. Every group after the
        // first is preceded by its own AND or OR, and inside a group every constraint after the
        // first is preceded by its own connector. Columns are qualified by the lowercased role or
        // by the entity's prefixed name.
        if (filter == null) {
            return "";
        }
        ModelEntity entity = filter.type;
        String op = null;
        boolean likeOP = false;
        boolean firstConstraint = true;
        boolean firstGroup = true;
        String prefix = filter.hasRole() ? filter.role().toLowerCase() : entity.prefixedName;
        StringBuilder sb = new StringBuilder();
        List<ConstraintGroup> groups = filter.getGroups();
        for (ConstraintGroup cg : groups) {
            if (!cg.isEmpty()) {
                if (!firstGroup) {
                    sb.append(cg.isAnd() ? " AND " : " OR ");
                } else {
                    firstGroup = false;
                }
                sb.append("(");
                firstConstraint = true;
                Iterator<AttributeConstraint> constraints = cg.getConstraints();
                while (constraints.hasNext()) {
                    AttributeConstraint ac = constraints.next();
                    // Reset for each constraint, so wildcard conversion applies only to LIKE and
                    // NOT LIKE.
                    likeOP = false;
                    switch (ac.getOperator()) {
                        case LT:
                            op = " < ";
                            break;
                        case LE:
                            op = " <= ";
                            break;
                        case EQ:
                            op = " = ";
                            break;
                        case NE:
                            op = " <> ";
                            break;
                        case GE:
                            op = " >= ";
                            break;
                        case GT:
                            op = " > ";
                            break;
                        case LIKE:
                            op = " LIKE ";
                            likeOP = true;
                            break;
                        case UNLIKE:
                            op = " NOT LIKE ";
                            likeOP = true;
                            break;
                        case WITHIN:
                            op = " BETWEEN ";
                            break;
                        case NOTWITHIN:
                            op = " NOT BETWEEN ";
                            break;
                        default:
                            new RuntimeException("Filter : unable to determine operator").printStackTrace();
                            break;
                    }
                    String constraintOperator = ac.isAnd() ? " AND " : " OR ";
                    if (likeOP) {
                        // Asterisks become SQL % wildcards and single quotes are doubled, so the
                        // value O'B* is emitted as 'O''B%'.
                        sb.append((firstConstraint ? "" : constraintOperator) + prefix + "." + ac.getAttribute() + op + "'" + ac.getValue().replaceAll("\\*", "%").replace("'", "''") + "'");
                        firstConstraint = false;
                    } else {
                        String val = ac.getValue();
                        // A null value becomes a null test whatever op holds: NE gives IS NOT
                        // NULL, and every other operator gives IS NULL.
                        if (val == null) {
                            if(ac.getOperator() == Filter.FilterOperator.NE){
                                sb.append((firstConstraint ? "" : constraintOperator) + prefix + "." + ac.getAttribute() + " IS NOT NULL");
                            } else {
                                sb.append((firstConstraint ? "" : constraintOperator) + prefix + "." + ac.getAttribute() + " IS NULL");
                            }
                        } else {
                            // Values are embedded as quoted string literals with single quotes
                            // doubled, e.g. GE with 18 gives age >= '18'.
                            sb.append((firstConstraint ? "" : constraintOperator) + prefix + "." + ac.getAttribute() + op + "'" + ac.getValue().replace("'", "''") + "'");
                        }
                        firstConstraint = false;
                    }
                    // The range value is appended as the second BETWEEN bound, after the first
                    // value.
                    if (ac.getRangeValue() != null) {
                        sb.append("AND '" + String.valueOf(ac.getRangeValue()).replace("'", "''") + "'");
                        firstConstraint = false;
                    }
                }
                sb.append(")");
            }
        }
        return sb.toString();
    }

}
