// Stand-in for Google sign-in's token service (play-services-auth-base, a sign-in service, not
// rebuilt), as the served Google API client calls it for the Drive requests.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mStatusCode;

    public GooglePlayServicesAvailabilityException(int statusCode, String message, Intent intent) {
        super(message, intent);
        mStatusCode = statusCode;
    }

    public int getConnectionStatusCode() {
        return mStatusCode;
    }
}
