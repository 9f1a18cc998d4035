package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import android.content.Context
import android.util.Log
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.privotec.ttplugins.ttpcore.interfaces.Analytics

/**
 * Forwards the player's consent to the Fyber SDK, which serves ads through AdMob mediation.
 */
class TTPForwardConsentRewardedInter private constructor() {

    /**
     * Where GDPR applies (there is a consent dialog state) Fyber gets the consent; elsewhere its
     * GDPR consent data is cleared.
     */
    fun setConsentFyber(consent: Boolean, underAgeOfConsent: Boolean, hasConsentDialogState: Boolean, analytics: Analytics?) {
        Log.d("TTPRewardedInterImpl", "setConsentFyber: consent=$consent underAgeOfConsent=$underAgeOfConsent")
        if (hasConsentDialogState) {
            InneractiveAdManager.setGdprConsent(consent)
        } else {
            InneractiveAdManager.clearGdprConsentData()
        }
    }

    fun setConsentFyberCCPA(consent: Boolean) {
        InneractiveAdManager.setUSPrivacyString(if (consent) "1YNN" else "1YYN")
    }

    fun setConsent(context: Context, consent: Boolean, underAgeOfConsent: Boolean, version: String, hasConsentDialogState: Boolean, analytics: Analytics?, isCCPA: Boolean) {
        Log.d("TTPRewardedInterImpl", "setConsent: version=$version isCCPA=$isCCPA")
        if (isCCPA) {
            setConsentFyberCCPA(consent)
        } else {
            setConsentFyber(consent, underAgeOfConsent, hasConsentDialogState, analytics)
        }
    }

    companion object {
        private val sInstance = TTPForwardConsentRewardedInter()

        fun getInstance(): TTPForwardConsentRewardedInter = sInstance
    }
}
