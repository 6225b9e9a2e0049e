// Stand-in for the old AdMob SDK (com.google.ads; an ad service, not rebuilt).
// The listener an ad view reports to; no ad arrives here, so it is never called.
package com.google.ads;

public interface AdListener {
}
