/*
 * Lets services ask whether a source may show, and report its request, show, close or failure.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;

public interface PopupMgr {
  boolean shouldShow(TTPsourceType source);

  void onShow(TTPsourceType source);

  void onClose(TTPsourceType source);

  void onShowFailed(TTPsourceType source);

  void onRequestShow(TTPsourceType source);
}
