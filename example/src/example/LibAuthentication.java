package example;

import session.Authentication;

/**
 * The example's credentials: a member's name.
 */
public class LibAuthentication extends Authentication {

    public LibAuthentication(String name) {
        setCredential("name", name);
    }
}
