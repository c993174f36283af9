/*
 * Joins OrderedRelation and RelationM1, adding by-index read and removal keyed on a U, the side
 * that returns many T values in RelationM1.
 */
package persist.relation;

import persist.entity.PEntity;

import session.SessionUser;

public interface OrderedRelationM1<T extends PEntity, U extends PEntity> extends OrderedRelation<T, U>, RelationM1<T, U> {

    // Cross-type read
    public T getFrom(U u, int index);
    public T getFrom(U u, SessionUser user, int index);

    // Cross-type removal
    public void remove(U u, int index);
    public void remove(U u, SessionUser user, int index);

}
