package test.model;

import session.Authentication;

/**
 * The test model's credentials: a user's name.
 */
public class BAuthentication extends Authentication {

    public BAuthentication(String name) {
        // BSessionManager reads this credential back under the same key.
        setCredential("name", name);
    }
}
