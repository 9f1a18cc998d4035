/*
 * Three load states of an app-open ad: not, being, fully cached.
 */
package com.privotec.ttplugins.tt_plugins_openads

enum class CachingAdStatus {
  NotCached, Caching, Cached
}
