/*
 * Logs named events with JSON params; the five-argument form adds ttpInternal, which TTPUtils
 * sets.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

public interface Analytics {
  void logEvent(long targets, String name, JSONObject params, boolean timed);

  void logEvent(long targets, String name, JSONObject params, boolean timed, boolean ttpInternal);

  void endLogEvent(String name, JSONObject params);
}
