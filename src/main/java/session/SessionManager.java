/*
 * Keeps active sessions in two maps, one keyed by session id and one by user id, and runs as a
 * daemon thread that drops expired sessions once a minute. init builds the single shared manager
 * by reflection and starts its thread, and getManager returns it. login asks the subclass for a
 * session and registers it in both maps. logout marks a session expired and then sweeps.
 */
package session;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import persist.core.model.ModelIndex;
import persist.util.StringUtil;

/**
 * This class will maintain all currently logged in users and will
 * handle the creation and destruction of sessions.
 */
public abstract class SessionManager<T extends Session, U extends Authentication> extends Thread {

    private static final SecureRandom RANDOM = new SecureRandom();

    protected final Map<String, T> sessions;
    private final Map<Long, T> loggedIn;
    /**
     * Milliseconds between sweeps in run, so 60000 is one minute.
     */
    private final int reapInterval = 60000;
    private static SessionManager manager;

    public SessionManager() {
        sessions = new HashMap<String, T>();
        loggedIn = new HashMap<Long, T>();
    }

    /**
     * Must run before getManager can return a manager. Instantiation failures are only printed,
     * which leaves the manager null.
     */
    public static void init() {
        try {
            manager = (SessionManager)ModelIndex.getSessionManager().newInstance();
            manager.setDaemon( true );
            manager.start();
        } catch ( InstantiationException ie ) {
            ie.printStackTrace();
        } catch ( IllegalAccessException ia ) {
            ia.printStackTrace();
        }
    }

    public static SessionManager getManager() {
        ModelIndex.isInitialized();
        return manager;
    }

    protected abstract T createSession( U auth );
    protected abstract SessionUser createUser( U auth );

    public synchronized T login( U auth ) {
        T session = createSession( auth );
        // A null from createSession means the credentials were refused. If a user logs in again,
        // loggedIn is remapped to the new session, while the earlier session stays in sessions
        // until it expires.
        if ( session == null ) throw new LoginException( "Authentication rejected" );
        sessions.put( session.getId(), session );
        loggedIn.put( session.getUserId(), session );
        return session;
    }

    /**
     * Expires the session
     */
    public synchronized void logout( T session ) {
        logout( session.getId() );
    }

    /**
     * Expires the session and removes it
     */
    public synchronized void logout( String ssid ) {
        T s = getSession( ssid );
        if ( s != null ) {
            s.expire();
            removeExpired();
        }
    }

    public synchronized T register( U auth ) {
        createUser( auth );
        return login( auth );
    }

    public synchronized int loggedIn() { return loggedIn.size(); }

    public synchronized String generateSessionId() {
        // A 130-bit SecureRandom number is written in base 32 and then passed to StringUtil.hash
        // with SHA-1.
        return StringUtil.hash( new BigInteger( 130, RANDOM ).toString( 32 ), "SHA-1" );
    }

    protected synchronized void removeSession( T session ) {
        sessions.remove( session.getId() );
        // The two-argument remove drops the user entry only if it still points at this session. If
        // user 7 logged in as A and then as B, removing A leaves 7 mapped to B.
        loggedIn.remove( session.getUserId(), session );
    }

    public synchronized T getSession( Long userId ) {
        return loggedIn.get( userId );
    }

    public synchronized T getSession( String ssid ) {
        return sessions.get( ssid );
    }

    public synchronized boolean isLoggedIn( Long userId ) {
        return loggedIn.containsKey( userId );
    }

    protected synchronized void removeExpired() {
        Date now = new Date();

        Iterator<T> it = sessions.values().iterator();
        while ( it.hasNext() ) {
            T session = it.next();
            // A session counts as expired once its expiry is not after now. This also covers
            // logout, where expire sets the expiry to the current time.
            if ( !session.getExpiry().after( now ) ) {
                it.remove();
                loggedIn.remove( session.getUserId(), session );
            }
        }
    }

    @Override
    public void run() {
        // An interrupt only cuts a sleep short, and the next sweep then runs at once.
        while ( true ) {
            try {
                sleep( reapInterval );
            } catch ( InterruptedException ie ) { }
            catch ( Exception e ) { e.printStackTrace(); }

            removeExpired();
        }
    }

}
