/*
 * Relation with many values on both ends: getFrom and getTo each return a filtered Iterator,
 * optionally for a session user and paged by offset and limit, with a count for each direction.
 * Removal takes both the T and the U of the pair.
 */
package persist.relation;

import java.util.Iterator;

import persist.entity.PEntity;
import persist.query.filter.Filter;

import session.SessionUser;

public interface RelationMM<T extends PEntity, U extends PEntity> extends PRelation<T, U> {

    // Cross-type reads
    public Iterator<T> getFrom(U u, Filter<T> filter);
    public Iterator<T> getFrom(U u, Filter<T> filter, SessionUser user);
    public Iterator<U> getTo(T t, Filter<U> filter);
    public Iterator<U> getTo(T t, Filter<U> filter, SessionUser user);
    public Iterator<T> getFrom(U u, Filter<T> filter, int offset, int limit);
    public Iterator<T> getFrom(U u, Filter<T> filter, SessionUser user, int offset, int limit);
    public Iterator<U> getTo(T t, Filter<U> filter, int offset, int limit);
    public Iterator<U> getTo(T t, Filter<U> filter, SessionUser user, int offset, int limit);

    /**
     * The counts take only the entity and Filter, with no SessionUser or paging arguments, so they
     * do not mirror every read overload.
     */
    public long countFrom(U u, Filter<T> filter);
    public long countTo(T t, Filter<U> filter);

    // Cross-type removals
    public void remove(T t, U u);
    /**
     * Both entities are required here, unlike the single-key removals of the one-sided relations.
     */
    public void remove(T t, U u, SessionUser user);

}
