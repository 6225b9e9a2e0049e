// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no ad network is reached.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
