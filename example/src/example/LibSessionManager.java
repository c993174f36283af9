/*
 * Logs in a member by name: LibAuthentication carries the "name" credential, and each hook here
 * opens its own connection, uses a member manager or the entity factory, and closes the connection
 * in a finally block, so the connection is released even when the lookup or insert throws.
 */
package example;

import java.sql.Connection;
import java.util.Date;

import example.manager.LibMemberManager;
import example.model.LibMember;
import example.model.impl.LibEntityFactoryImpl;
import persist.util.PersistenceUtil;
import session.Session;
import session.SessionManager;
import session.SessionUser;

/**
 * The example's session manager: a known member's name logs in.
 */
public class LibSessionManager extends SessionManager<Session, LibAuthentication> {

    @Override
    protected Session createSession(LibAuthentication auth) {
        Connection conn = PersistenceUtil.connect();
        try {
            // An unknown name yields a null member, and this method then returns null instead of a
            // session; a found member's id becomes the session's user id.
            LibMember member = new LibMemberManager(conn).getByName((String) auth.getCredential("name"));
            return member == null ? null : new Session(generateSessionId(), member.getId());
        } finally {
            PersistenceUtil.close(conn);
        }
    }

    @Override
    protected SessionUser createUser(LibAuthentication auth) {
        Connection conn = PersistenceUtil.connect();
        try {
            // Creates a new member whose date is the current moment, using only the name
            // credential.
            return new LibEntityFactoryImpl(conn).createMember((String) auth.getCredential("name"), new Date());
        } finally {
            PersistenceUtil.close(conn);
        }
    }
}
