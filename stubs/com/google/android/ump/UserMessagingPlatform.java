// Stand-in for Google's User Messaging Platform (consent for ads, not rebuilt): no consent form
// is needed here, so updates succeed at once and ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static final ConsentInformation sInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return sInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
