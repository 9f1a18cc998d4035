package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

/**
 * The game's global configuration, one JSON object with a section per service.
 */
public class TTPConfiguration {
  private final JSONObject mConfig;

  public TTPConfiguration(JSONObject config) {
    mConfig = config;
  }

  /** The section under that name; an empty object when there is none. */
  public JSONObject getConfiguration(String name) {
    JSONObject section = mConfig.optJSONObject(name);
    return section != null ? section : new JSONObject();
  }
}
