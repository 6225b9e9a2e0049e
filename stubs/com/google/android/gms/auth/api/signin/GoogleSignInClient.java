// Stand-in for Google sign-in (play-services-auth, a sign-in service, not rebuilt): no Google
// account service runs here. The run or test that signs in sets GoogleSignIn.sDeviceAccount, the
// account the sign-in page would pick; there is none by default.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** The sign-in page's intent; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /**
     * Succeeds at once for an account already signed in; with none cached it fails at once, as
     * there is nothing to ask the sign-in service for.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.sSignedIn != null) return Tasks.forResult(GoogleSignIn.sSignedIn);
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        GoogleSignIn.sSignedIn = null;
        return Tasks.forResult(null);
    }
}
