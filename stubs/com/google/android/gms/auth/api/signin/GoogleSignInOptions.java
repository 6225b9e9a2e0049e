// Stand-in for Google sign-in (play-services-auth, a sign-in service, not rebuilt): no Google
// account service runs here. The run or test that signs in sets GoogleSignIn.sDeviceAccount, the
// account the sign-in page would pick; there is none by default.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
