// Stand-in for Google's User Messaging Platform (consent for ads, not rebuilt): no consent form
// is needed here, so updates succeed at once and ads may be requested.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
