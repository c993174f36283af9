/*
 * Exercises the shared session manager against a test schema holding one user, bob: unknown
 * credentials are rejected, logout and the expiry sweep remove sessions from lookup, and ending
 * one of two sessions for the same user leaves the other.
 */
package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import persist.TestSchema;
import test.model.BAuthentication;
import test.model.ent.BUser;
import test.model.ent.impl.BEntityFactoryImpl;

public class SessionManagerTest extends TestSchema {

    private static SessionManager<Session, BAuthentication> manager;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void setUp() throws Exception {
        // Stores bob once before any test, so every later login with that name has a user to
        // match.
        new BEntityFactoryImpl(conn).createUser("bob", 1, false, BUser.Role.MEMBER);
        // One manager instance serves all tests, so sessions made by one test stay in it for the
        // rest.
        manager = SessionManager.getManager();
    }

    @Test(expected = LoginException.class)
    public void rejectedCredentials() {
        manager.login(new BAuthentication("nobody"));
    }

    @Test
    public void logoutEndsTheSession() {
        String ssid = manager.login(new BAuthentication("bob")).getId();
        assertNotNull(manager.getSession(ssid));
        manager.logout(ssid);
        assertNull(manager.getSession(ssid));
    }

    @Test
    public void expiredSessionsAreReaped() {
        assertTrue(manager.isAlive() && manager.isDaemon());
        Session session = manager.login(new BAuthentication("bob"));
        session.expire();
        // Running the sweep directly removes the session before the assertion rather than on the
        // daemon thread's schedule.
        manager.removeExpired();
        assertNull(manager.getSession(session.getId()));
    }

    @Test
    public void endingAnOlderSessionKeepsTheNewer() {
        Session older = manager.login(new BAuthentication("bob"));
        Session newer = manager.login(new BAuthentication("bob"));
        manager.logout(older.getId());
        assertEquals(newer, manager.getSession(newer.getUserId()));
    }
}
