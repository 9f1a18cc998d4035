package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the services keep from one launch to the next.
 */
public class TTPLocalStorage {
  private static final String PREFERENCES_NAME = "TTPLocalStorage";
  private final SharedPreferences mPreferences;

  public TTPLocalStorage(Context context) {
    mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /** The saved string, or null when none is saved under that key. */
  public String getString(String key) {
    return mPreferences.getString(key, null);
  }

  public void setString(String key, String value) {
    mPreferences.edit().putString(key, value).apply();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return mPreferences.getBoolean(key, defaultValue);
  }

  public void setBoolean(String key, boolean value) {
    mPreferences.edit().putBoolean(key, value).apply();
  }

  public void delete(String key) {
    mPreferences.edit().remove(key).apply();
  }
}
