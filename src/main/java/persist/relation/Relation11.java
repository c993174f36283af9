/*
 * Relation with one value on each side: getFrom and getTo each return a single entity, and removal
 * is keyed on the T end alone.
 */
package persist.relation;

import persist.entity.PEntity;

import session.SessionUser;

public interface Relation11<T extends PEntity, U extends PEntity> extends PRelation<T, U> {

    // Cross-type reads
    public T getFrom(U to);
    public T getFrom(U to, SessionUser user);
    public U getTo(T from);
    public U getTo(T from, SessionUser user);

    // Cross-type removals
    public void remove(T from);
    public void remove(T from, SessionUser user);
    
}
