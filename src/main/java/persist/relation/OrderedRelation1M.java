/*
 * Joins OrderedRelation and Relation1M, adding lookup and removal by int index among the U values
 * tied to one T.
 */
package persist.relation;

import persist.entity.PEntity;

import session.SessionUser;

public interface OrderedRelation1M<T extends PEntity, U extends PEntity> extends OrderedRelation<T, U>, Relation1M<T, U> {

    public U getTo(T t, int index);
    public U getTo(T t, SessionUser user, int index);

    public void remove(T t, int index);
    public void remove(T t, SessionUser user, int index);

}
