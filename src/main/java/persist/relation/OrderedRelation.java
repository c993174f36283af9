/*
 * Extends PRelation with add overloads that take an int index, with or without a session user.
 */
package persist.relation;

import persist.entity.PEntity;

import session.SessionUser;

public interface OrderedRelation<T extends PEntity, U extends PEntity> extends PRelation<T, U> {

    // Cross-type relations
    public void add(T t, U u, int index);
    public void add(T t, U u, int index, SessionUser user);

}
