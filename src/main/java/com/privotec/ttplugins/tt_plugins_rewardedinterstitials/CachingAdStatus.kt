/*
 * Four states of a rewarded interstitial: not cached, caching, cached, showing.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

enum class CachingAdStatus {
    NotCached, Caching, Cached, Showing
}
