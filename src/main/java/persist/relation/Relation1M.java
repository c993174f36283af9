/*
 * Relation in which getFrom returns a single T for a U, while a T's U values come back as a
 * filtered Iterator, optionally paged by offset and limit.
 */
package persist.relation;

import java.util.Iterator;

import persist.entity.PEntity;
import persist.query.filter.Filter;

import session.SessionUser;

public interface Relation1M<T extends PEntity, U extends PEntity> extends PRelation<T, U> {

    // Cross-type reads
    public T getFrom(U u);
    public T getFrom(U u, SessionUser user);
    public Iterator<U> getTo(T t, Filter<U> filter);
    public Iterator<U> getTo(T t, Filter<U> filter, SessionUser user);
    public Iterator<U> getTo(T t, Filter<U> filter, int offset, int limit);
    public Iterator<U> getTo(T t, Filter<U> filter, SessionUser user, int offset, int limit);

    /**
     * Takes the same Filter type as getTo but no SessionUser or paging arguments.
     */
    public long countTo(T t, Filter<U> filter);

    // Cross-type removals
    public void remove(U u);
    /**
     * Removal is keyed on U, the end that maps to a single T.
     */
    public void remove(U u, SessionUser user);

}
