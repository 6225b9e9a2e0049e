// Stand-in for Google sign-in (play-services-auth, a sign-in service, not rebuilt): no Google
// account service runs here. The run or test that signs in sets GoogleSignIn.sDeviceAccount, the
// account the sign-in page would pick; there is none by default.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String mEmail;
    private final String mDisplayName;
    final Set<Scope> mGrantedScopes = new HashSet<>();

    public GoogleSignInAccount(String email, String displayName, Scope... grantedScopes) {
        mEmail = email;
        mDisplayName = displayName;
        mGrantedScopes.addAll(Arrays.asList(grantedScopes));
    }

    public Account getAccount() {
        return new Account(mEmail, "com.google");
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
