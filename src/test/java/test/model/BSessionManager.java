/*
 * Turns name credentials into sessions for the test model: createSession looks the name up through
 * BUserManager and yields a Session with a generated id and the user's id, or null when no user
 * has that name, while createUser stores a new MEMBER user under the name. Each method opens its
 * own connection and closes it in finally, even when the lookup or insert throws.
 */
package test.model;

import java.sql.Connection;

import persist.util.PersistenceUtil;
import session.Session;
import session.SessionManager;
import session.SessionUser;
import test.model.ent.BUser;
import test.model.ent.impl.BEntityFactoryImpl;
import test.model.mng.BUserManager;

/**
 * The test model's session manager: a known user name logs in.
 */
public class BSessionManager extends SessionManager<Session, BAuthentication> {

    @Override
    protected Session createSession(BAuthentication auth) {
        Connection conn = PersistenceUtil.connect();
        try {
            BUser user = new BUserManager(conn).getByName((String) auth.getCredential("name"));
            return user == null ? null : new Session(generateSessionId(), user.getId());
        } finally {
            PersistenceUtil.close(conn);
        }
    }

    @Override
    protected SessionUser createUser(BAuthentication auth) {
        Connection conn = PersistenceUtil.connect();
        try {
            return new BEntityFactoryImpl(conn).createUser((String) auth.getCredential("name"), 0, false, BUser.Role.MEMBER);
        } finally {
            PersistenceUtil.close(conn);
        }
    }
}
