package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * The app-open ads service, as the game finds it in the service map.
 */
public interface OpenAds {
}
