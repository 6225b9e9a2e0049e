// Stand-in for the old AdMob SDK (com.google.ads, obfuscated names; an ad service, not rebuilt).
// h is the banner view: the same grey "Ad" strip as the Mobile Ads stand-in, since no ad is
// loaded, 320 dp wide as the banner size g.b; a(d_2) loads, a() destroys.
package com.google.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdView;

public class h extends AdView {
    public h(Activity activity, g size, String adUnitId) {
        super(activity);
        setMinWidth((int) (320 * activity.getResources().getDisplayMetrics().density));
    }

    public void a(d_2 request) {
    }

    public void a() {
    }

    public void setAdListener(AdListener listener) {
    }
}
