// Stand-in for the old AdMob SDK (com.google.ads; an ad service, not rebuilt).
// setExtras sets the request's extras.
package com.google.ads;

import java.util.Map;

public class AdRequest {
    public AdRequest setExtras(Map<String, Object> extras) {
        return this;
    }
}
