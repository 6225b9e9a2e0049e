// Stand-in for Google sign-in's token service (play-services-auth-base, a sign-in service, not
// rebuilt), as the served Google API client calls it for the Drive requests.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
