/*
 * Returns an eCPM value for one of the two monetization types.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType;

public interface ECPMService {
  double getECPM(TTPMonetizationType type);
}
