// Stand-in for Google sign-in's token service (play-services-auth-base, a sign-in service, not
// rebuilt), as the served Google API client calls it for the Drive requests.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
