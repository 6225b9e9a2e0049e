// Stand-in for the old AdMob SDK (com.google.ads, obfuscated names; an ad service, not rebuilt).
// d_2 is the ad request; a(Map) sets its extras.
package com.google.ads;

import java.util.Map;

public class d_2 {
    public d_2 a(Map<String, Object> extras) {
        return this;
    }
}
