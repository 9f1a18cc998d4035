package com.privotec.ttplugins.ttpcore;

import android.app.Activity;

import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsImpl;
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsImpl;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds;
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The start: a game makes one in its activity's onCreate. It makes the core objects and the ad
 * services, and hands them to the game through getService.
 */
public class TTPServiceManager {
  /** The services, each under its type. */
  public static class ServiceMap {
    private final Map<Class<?>, Object> mServices = new HashMap<>();

    /** The service of that type, or null when there is none. */
    public <T> T getService(Class<T> type) {
      return type.cast(mServices.get(type));
    }

    public <T> void put(Class<T> type, T service) {
      mServices.put(type, service);
    }
  }

  private final ServiceMap mServiceMap;

  public TTPServiceManager(Activity activity, JSONObject globalConfig) {
    this(activity, globalConfig, new ServiceMap());
  }

  /**
   * serviceMap holds the services that the program loading the plug-ins hands in (analytics,
   * remote config, privacy settings, billing, popups, a TTPUnityMessenger for Unity); the core
   * objects and the ad services are added to it.
   */
  public TTPServiceManager(Activity activity, JSONObject globalConfig, ServiceMap serviceMap) {
    mServiceMap = serviceMap;
    TTPSessionMgr sessionMgr = new TTPSessionMgr();
    mServiceMap.put(TTPAppInfo.class, new TTPAppInfo(activity));
    mServiceMap.put(TTPLocalStorage.class, new TTPLocalStorage(activity));
    mServiceMap.put(TTPSessionMgr.class, sessionMgr);
    mServiceMap.put(TTPAppLifeCycleMgr.class,
        new TTPAppLifeCycleMgr(activity.getApplication(), sessionMgr));
    mServiceMap.put(TTPConfiguration.class, new TTPConfiguration(globalConfig));
    mServiceMap.put(OpenAds.class, new TTPOpenAdsImpl(mServiceMap, globalConfig));
    mServiceMap.put(RewardedInterstitials.class,
        new TTPRewardedInterstitialsImpl(mServiceMap, globalConfig));
  }

  public <T> T getService(Class<T> type) {
    return mServiceMap.getService(type);
  }
}
