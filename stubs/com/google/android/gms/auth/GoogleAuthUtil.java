// Stand-in for Google sign-in's token service (play-services-auth-base, a sign-in service, not
// rebuilt), as the served Google API client calls it for the Drive requests.
// A token is given for the account that is signed in, with the scopes it was granted; the
// Drive stand-in (standin.DriveServer) takes it as that account's key.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public class GoogleAuthUtil {

    /** scope is "oauth2:" and the scopes, each after a space. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("not signed in: " + accountName);
        }
        for (String wanted : scope.substring(scope.indexOf(':') + 1).split(" ")) {
            if (!wanted.isEmpty() && !GoogleSignIn.hasPermissions(account, new Scope(wanted))) {
                throw new UserRecoverableAuthException("scope not granted: " + wanted, new Intent());
            }
        }
        return "token-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
