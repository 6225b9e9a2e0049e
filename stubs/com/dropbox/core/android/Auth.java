// Stand-in for the Dropbox Android SDK's sign-in (com.dropbox.core.android.Auth, not served):
// no Dropbox sign-in page can be shown here. The run or test that links an account sets
// sSignedIn, the credential the sign-in page would hand back; there is none by default.
package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

public class Auth {

    public static DbxCredential sSignedIn;
    private static boolean sStarted;

    /** Opens the sign-in page; the credential is read back when the calling screen resumes. */
    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config) {
        sStarted = true;
    }

    /** The credential of the sign-in just made, or null when none was started or it failed. */
    public static DbxCredential getDbxCredential() {
        if (!sStarted) return null;
        sStarted = false;
        return sSignedIn;
    }
}
