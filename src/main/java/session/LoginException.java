package session;

/**
 * Thrown when an error occurs within the login process.
 *
 */
public class LoginException extends RuntimeException {

    public LoginException() {
        super( "Cause of LoginException unknown." );
    }

    public LoginException( String msg ) {
        super( msg );
    }

    public LoginException( Throwable cause ) {
        super( cause );
    }

}
