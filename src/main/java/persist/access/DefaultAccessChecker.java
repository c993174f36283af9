package persist.access;

import persist.entity.PEntity;
import persist.query.filter.Filter;

import session.SessionUser;

/**
 * A default AccessChecker that permits every operation.
 */
public class DefaultAccessChecker extends AccessChecker<SessionUser> {

    /**
     * Checks if the provided SessionUser has Create permissions
     *
     * @param user is the SessionUser having potential Create permissions
     * @param type is the Class type of object in question
     * @return true if the SessionUser user may create a type
     */
    @Override
    public <U extends PEntity> boolean hasCreatePermission(SessionUser user, Class<U> type) {
        return true;
    }

    /**
     * Checks if the provided SessionUser has Update permissions
     *
     * @param user is the SessionUser having potential Update permissions
     * @param obj is the PEntity object in question
     * @return true if the SessionUser user may update PEntity object
     */
    @Override
    public boolean hasUpdatePermission(SessionUser user, PEntity obj) {
        return true;
    }

    /**
     * Checks if the provided SessionUser has Remove permissions
     *
     * @param user is the SessionUser having potential Remove permissions
     * @param obj is the PEntity object in question
     * @return true if the SessionUser user may delete the PEntity object
     */
    @Override
    public boolean hasRemovePermission(SessionUser user, PEntity obj) {
        return true;
    }

    /**
     * Checks if the provided SessionUser has Read permissions
     *
     * @param user is the SessionUser having potential Read permissions
     * @param obj is the PEntity object in question
     * @return true if the SessionUser user may read the PEntity object
     */
    @Override
    public boolean hasReadPermission(SessionUser user, PEntity obj) {
        return true;
    }

    /**
     * Adds the permission constraints of the provided SessionUser to a filter
     *
     * @param <U> is a class of type PEntity
     * @param user is the SessionUser whose permissions apply
     * @param filter is the Filter on the type U
     */
    @Override
    public <U extends PEntity> void addFilterPermissions(SessionUser user, Filter<U> filter) {
        // do nothing
    }

}
