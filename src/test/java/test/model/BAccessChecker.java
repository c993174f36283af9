package test.model;

import persist.access.DefaultAccessChecker;
import persist.entity.PEntity;
import session.SessionUser;
import test.model.ent.BTag;
import test.model.ent.BUser;

/**
 * The test model's access checker: only admins may create tags.
 */
public class BAccessChecker extends DefaultAccessChecker {

    @Override
    public <U extends PEntity> boolean hasCreatePermission(SessionUser user, Class<U> type) {
        // Only tag creation casts the user, so other types pass for any SessionUser.
        return !BTag.class.equals(type) || ((BUser) user).isAdmin();
    }
}
