/*
 * Mirror of Relation1M with the ends swapped: getTo returns a single U for a T, while a U's T
 * values come back as a filtered Iterator, optionally paged by offset and limit.
 */
package persist.relation;

import java.util.Iterator;

import persist.entity.PEntity;
import persist.query.filter.Filter;

import session.SessionUser;

public interface RelationM1<T extends PEntity, U extends PEntity> extends PRelation<T, U> {

    // Cross-type reads
    public U getTo(T t);
    public U getTo(T t, SessionUser user);
    public Iterator<T> getFrom(U u, Filter<T> filter);
    public Iterator<T> getFrom(U u, Filter<T> filter, SessionUser user);
    public Iterator<T> getFrom(U u, Filter<T> filter, int offset, int limit);
    public Iterator<T> getFrom(U u, Filter<T> filter, SessionUser user, int offset, int limit);

    /**
     * Takes a Filter on T but no SessionUser or paging arguments.
     */
    public long countFrom(U u, Filter<T> filter);

    // Cross-type removals
    public void remove(T t);
    /**
     * Removal is keyed on T, the end that maps to a single U.
     */
    public void remove(T t, SessionUser user);

}
