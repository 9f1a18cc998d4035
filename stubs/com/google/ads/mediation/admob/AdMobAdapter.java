// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.ads.mediation.admob;

/** AdMob's own adapter: the key of the extras bundle an app adds to a request for AdMob. */
public final class AdMobAdapter {
}
