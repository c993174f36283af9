/*
 * Gathers key-value entries into a reply map while holding a database connection and an optional
 * session for one request. The constructor opens the connection and looks up the session, then
 * callers add entries, and getResponse closes the connection and extends the session's expiry, so
 * any use of conn belongs before that call.
 */
package persist.util;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import session.Session;
import session.SessionManager;

public class ResponseHelper {

    private final Map<String, Object> response;
    public Session session;
    public final Connection conn;

    public ResponseHelper( String ssid ) {
        response = new HashMap<String, Object>();
        conn = PersistenceUtil.connect();
        // A null ssid leaves session null, which getResponse checks before extending expiry.
        if ( ssid != null ) session( ssid );
        else session = null;
    }
    
    public ResponseHelper() {
        this( null );
    }

    public final Session session( String ssid ) {
        session = SessionManager.getManager().getSession( ssid );
        return session;
    }

    public void error( String message ) {
        response.put( "error", message );
    }

    public void error( Exception e ) {
        // A later error call overwrites these map entries.
        response.put( "error", e.getMessage() );
        response.put( "type", e.getClass().getName() );
    }

    public void message( String message ) {
        response.put( "message", message );
    }

    public void add( String key, Object value ) {
        response.put( key, value );
    }

    public Map<String, Object> getResponse() {
        PersistenceUtil.close( conn );
        if ( session != null )
            session.extendExpiry();
        return response;
    }

}
