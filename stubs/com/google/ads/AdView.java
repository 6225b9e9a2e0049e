// Stand-in for the old AdMob SDK (com.google.ads; an ad service, not rebuilt).
// The banner view: the same grey "Ad" strip as the Mobile Ads stand-in, since no ad is
// loaded, 320 dp wide as AdSize.BANNER.
package com.google.ads;

import android.app.Activity;

public class AdView extends com.google.android.gms.ads.AdView {
    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        setMinWidth((int) (320 * activity.getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }

    public void setAdListener(AdListener listener) {
    }
}
