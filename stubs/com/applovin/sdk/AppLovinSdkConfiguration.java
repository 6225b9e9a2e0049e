// Stand-in for the AppLovin SDK (an ad service, not rebuilt): initialisation completes at once.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
