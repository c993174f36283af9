package persist.query.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import persist.core.PersistenceException;
import persist.core.model.ModelAttribute;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.entity.PEntity;
import persist.query.MultiSelect;
import persist.query.QueryException;
import persist.query.filter.Filter;
import persist.query.sql.util.MultiIteratorSQL;
import persist.query.sql.util.PersistenceIteratorSQL;
import persist.query.sql.util.Traversal;
import persist.relation.PRelation;
import persist.util.PersistenceUtil;

/**
 * Selects several entity types at once. Result arrays are positional: slot n holds an entity of
 * the nth type given to the constructor.
 */
public class MultiSelectSQL implements MultiSelect {

    private final Connection conn;
    private final ModelEntity[] types;
    private final List<Traversal> traversals;
    private final List<Filter> filters;


    protected MultiSelectSQL(Connection conn, Class<? extends PEntity>[] typeArr) {
        this.conn = conn;

        this.types = new ModelEntity[typeArr.length];

        for (int i = 0; i < typeArr.length; i++) {
            this.types[i] = ModelIndex.getEntity(typeArr[i]);
        }

        traversals = new ArrayList<>();
        filters = new ArrayList<>();
    }

    /**
     * Looks up the relation to join along; the join itself is not applied yet
     *
     * @param relationship the class of relation to join along
     * @return the current MultiSelect object
     */
    @Override
    public <R extends PRelation> MultiSelectSQL join(Class<R> relationship) {
        ModelIndex.getRelation(relationship);
        return this;
    }

    /**
     * Adds a filter to the MultiSelect
     *
     * @param filter the filter to filter results
     * @return the current MultiSelect object
     */
    @Override
    public MultiSelectSQL where(Filter<? extends PEntity> filter) {
        filters.add(filter);
        return this;
    }

    /**
     * Returns a single result from a MultiSelect query
     *
     * @return for each model query, a single retrieved object (the nth result being filled in the nth position in the array), or null if there is none
     */
    @Override
    public PEntity[] singleResult() {

        Iterator<PEntity[]> result = listResults();
        if (result.hasNext()) {
            PEntity[] row = result.next();
            ((MultiIteratorSQL) result).close();
            return row;
        }
        else return null;
    }

    /**
     * Returns an Iterator over the results of a MultiSelect query
     *
     * @return an Iterator whose arrays hold, in the nth position, a result of the nth model entity
     */
    @Override
    public Iterator<PEntity[]> listResults() {

        String[] selects = new String[types.length];

        int i = 0;

        for (ModelEntity type : types) {

            // The key column always comes first, followed by every attribute in the map's
            // iteration order.
            StringBuilder select = new StringBuilder("SELECT " + type.prefixedName + "." + type.key + ", ");

            Collection<ModelAttribute> flds = type.attributes.values();

            for (ModelAttribute fld : flds) {
                select.append(type.prefixedName + "." + fld.name + ", ");
            }

            // Removes only the trailing comma and keeps the space, so the "FROM" appended later
            // reads "... t.x FROM t".
            select.delete(select.length() - 2, select.length() - 1);

            selects[i] = select.toString();

            i++;
        }

        String where = "";


        // Joins and filters are not applied yet.

        QueryResultSQL[] results = new QueryResultSQL[types.length];
        try {

            // Each type is queried separately with its own ResultSet, and MultiIteratorSQL
            // receives them in type order.
            for (i = 0; i < results.length; i++) {
                StringBuilder query = new StringBuilder().append(selects[i]).append("FROM " + types[i].prefixedName).append(where);


                ResultSet rs = PersistenceUtil.queryDB(conn, query.toString());

                results[i] = new QueryResultSQL(rs, types[i]);

            }

            return new MultiIteratorSQL(results);
        } catch (PersistenceException ex) {
            // close what the earlier types opened
            for (QueryResultSQL result : results) {
                // Entries after the failing type are still null and are skipped.
                if (result != null) new PersistenceIteratorSQL<>(result).close();
            }
            throw new QueryException(ex);
        }


    }


}
