/*
 * Base contract for links from T to U entities: add a pair, or test whether one exists.
 */
package persist.relation;

import persist.entity.PEntity;

import session.SessionUser;

public interface PRelation<T extends PEntity, U extends PEntity> {

    // Cross-type relations
    public void add(T t, U u);
    public void add(T t, U u, SessionUser user);
    /**
     * Unlike add, exists has no SessionUser overload.
     */
    public boolean exists(T t, U u);

}
