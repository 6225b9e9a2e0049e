// Stand-in for the old AdMob SDK (com.google.ads, obfuscated names; an ad service, not rebuilt).
// g is the ad size; b the banner.
package com.google.ads;

public class g {
    public static final g b = new g();
}
