package persist.access;

import persist.entity.PEntity;
import persist.query.filter.Filter;

import session.SessionUser;

/**
 * Abstract Access Checker Class
 *
 * @param <T> is the SessionUser type of the AccessChecker
 */
public abstract class AccessChecker<T extends SessionUser> {

    /**
     * a default implementation of the AccessChecker which allows for any potential changes
     */
    private static final DefaultAccessChecker checker = new DefaultAccessChecker();

    /**
     * gets the default AccessChecker implementation
     *
     * @return the default AccessChecker
     */
    public static AccessChecker getDefaultChecker() {
        return checker;
    }

    /**
     * Checks if the provided SessionUser has Create permissions
     *
     * @param user is the SessionUser having potential Create permissions
     * @param type is the Class type of object in question
     * @return true if the SessionUser user may create a type
     */
    public abstract <U extends PEntity> boolean hasCreatePermission(T user, Class<U> type);

    /**
     * Checks if the provided SessionUser has Update permissions
     *
     * @param user is the SessionUser having potential Update permissions
     * @param obj is the PEntity object in question
     * @return true if the SessionUser user may update PEntity object
     */
    public abstract boolean hasUpdatePermission(T user, PEntity obj);

    /**
     * Checks if the provided SessionUser has Remove permissions
     *
     * @param user is the SessionUser having potential Remove permissions
     * @param obj is the PEntity object in question
     * @return true if the SessionUser user may delete the PEntity object
     */
    public abstract boolean hasRemovePermission(T user, PEntity obj);

    /**
     * Checks if the provided SessionUser has Read permissions
     *
     * @param user is the SessionUser having potential Read permissions
     * @param obj is the PEntity object in question
     * @return true if the SessionUser user may read the PEntity object
     */
    public abstract boolean hasReadPermission(T user, PEntity obj);

    /**
     * Adds the permission constraints of the provided SessionUser to a filter
     *
     * @param <U> is a class of type PEntity
     * @param user is the SessionUser whose permissions apply
     * @param filter is the Filter on the type U
     */
    public abstract <U extends PEntity> void addFilterPermissions(T user, Filter<U> filter);

}
