package session;

import java.util.Calendar;
import java.util.Date;

/**
 * A session is a response object for logging in, so {@link #userId} is a user that has been authenticated.
 * It carries an id {@link #id}. The session object is then individually passed as a
 * parameter to methods that require an authenticated session in order to be executed.
 *
 * The session has expiry time. It will expire after 30 minutes.
 *
 */

public class Session {

    private Long userId;
    private final String id;
    private Date expiry;

    public Session( String id, Long userId ) {
        this.id = id;
        this.userId = userId;
        addTime();
    }

    public Session( String id ) {
        this( id, null );
    }

    public synchronized Long getUserId() {
        return userId;
    }

    public synchronized void setUserId( long userId ) {
        this.userId = userId;
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized Date getExpiry() {
        return expiry;
    }

    public synchronized void expire() {
        expiry = new Date();
    }

    public synchronized void extendExpiry() {
        addTime();
    }

    private synchronized void addTime() {
        Calendar c = Calendar.getInstance();
        c.add( Calendar.MINUTE, 30 ); // add 30 minutes
        expiry = c.getTime();
    }

}
