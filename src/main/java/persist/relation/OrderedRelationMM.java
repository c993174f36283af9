/*
 * Joins OrderedRelation and RelationMM with by-index reads and removals from either end. The
 * removals are named removeFrom and removeTo rather than overloading remove, because remove(U,
 * int) and remove(T, int) would both erase to remove(PEntity, int) and not compile.
 */
package persist.relation;

import persist.entity.PEntity;

import session.SessionUser;

public interface OrderedRelationMM<T extends PEntity, U extends PEntity> extends OrderedRelation<T, U>, RelationMM<T, U> {

    // Cross-type reads
    public T getFrom(U u, int index);
    public T getFrom(U u, SessionUser user, int index);
    public U getTo(T t, int index);
    public U getTo(T t, SessionUser user, int index);

    //Cross-type removal
    public void removeFrom(U u, int index);
    public void removeFrom(U u, SessionUser user, int index);
    public void removeTo(T t, int index);
    public void removeTo(T t, SessionUser user, int index);
    
}
