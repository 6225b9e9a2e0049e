// Stand-in for Google sign-in (play-services-auth, a sign-in service, not rebuilt): no Google
// account service runs here. The run or test that signs in sets GoogleSignIn.sDeviceAccount, the
// account the sign-in page would pick; there is none by default.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String ACTION_PERMISSIONS = "com.google.android.gms.auth.GRANT_PERMISSIONS";
    static final int CANCELED = 12501;

    /** The account on this device that the sign-in page would pick; null: none. */
    public static GoogleSignInAccount sDeviceAccount;
    static GoogleSignInAccount sSignedIn;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sSignedIn;
    }

    /** The sign-in page's answer: the device's account, or cancelled without one. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (sDeviceAccount == null) return Tasks.forException(new ApiException(new Status(CANCELED)));
        sSignedIn = sDeviceAccount;
        return Tasks.forResult(sSignedIn);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.mGrantedScopes.containsAll(Arrays.asList(scopes));
    }

    /** The consent page: the user grants the scopes; its result comes back under requestCode. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        if (account != null) account.mGrantedScopes.addAll(Arrays.asList(scopes));
        activity.startActivityForResult(new Intent(ACTION_PERMISSIONS), requestCode);
    }
}
