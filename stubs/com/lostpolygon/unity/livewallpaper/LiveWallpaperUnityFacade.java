/*
 * Stand-in for the Unity live-wallpaper plug-in's facade (the engine host, not rebuilt here).
 * Its events proxy only writes one log line for each event, so a run can see what reached the
 * wallpaper.
 */
package com.lostpolygon.unity.livewallpaper;

import android.util.Log;

public final class LiveWallpaperUnityFacade {

    private static final EventsProxy sEventsProxy = new EventsProxy();

    public static EventsProxy getEventsProxy() {
        return sEventsProxy;
    }

    public static final class EventsProxy {
        private static final String TAG = "LiveWallpaperEvents";

        public void preferencesActivityTriggered() {
            Log.i(TAG, "preferencesActivityTriggered");
        }

        public void preferenceChanged(String key) {
            Log.i(TAG, "preferenceChanged " + key);
        }

        public void customEventReceived(String eventName, String eventData) {
            Log.i(TAG, "customEventReceived " + eventName + " " + eventData);
        }
    }
}
