// Stand-in for Google sign-in (play-services-auth, a sign-in service, not rebuilt): no Google
// account service runs here. The run or test that signs in sets GoogleSignIn.sDeviceAccount, the
// account the sign-in page would pick; there is none by default.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** The sign-in page's intent; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /**
     * Succeeds at once for an account already signed in; otherwise the attempt fails a moment
     * later, as one that asked the sign-in service would.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.sSignedIn != null) return Tasks.forResult(GoogleSignIn.sSignedIn);
        final TaskCompletionSource<GoogleSignInAccount> attempt = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() ->
                attempt.setException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED))));
        return attempt.getTask();
    }

    public Task<Void> signOut() {
        GoogleSignIn.sSignedIn = null;
        return Tasks.forResult(null);
    }
}
