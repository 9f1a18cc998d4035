/*
 * The sources the popup manager is asked about and told of.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPsourceType {
  TTP_OPENADS, TTP_LOADING_SCREEN, TTP_REWARDED_INTERSTITIAL, TTP_REWARDED_INTERSTITIAL_POPUP
}
