package session;

import java.util.HashMap;
import java.util.Map;

/**
 * Authentication is pluggable service in which implementors can extend this class to create
 * necessary credentials to authenticate a user.
 *
 */
public abstract class Authentication {

    private final Map<String, Object> cred;

    public Authentication() {
        cred = new HashMap<String, Object>();
    }

    /**
     * Sets the credentials to be authenticated.
     */
    public void setCredential( String key, Object value ) {
        cred.put( key, value );
    }

    /**
     * Gets the credential
     */
    public Object getCredential( String key ) {
        return cred.get( key );
    }

    public boolean hasCredential( String key ) {
        return cred.containsKey( key );
    }

}
