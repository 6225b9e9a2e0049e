// Stand-in for the old AdMob SDK (com.google.ads, obfuscated names; an ad service, not rebuilt).
// h is the banner view: a plain empty view, since no ad is loaded; a(d_2) loads, a() destroys.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class h extends View {
    public h(Activity activity, g size, String adUnitId) {
        super(activity);
    }

    public void a(d_2 request) {
    }

    public void a() {
    }

    public void setAdListener(AdListener listener) {
    }
}
