// Stand-in for the old AdMob SDK (com.google.ads; an ad service, not rebuilt).
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
