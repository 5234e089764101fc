/*
 * Stand-in for the Unity live-wallpaper plug-in's utility (the engine host, not rebuilt here):
 * opening the preview starts the system's live-wallpaper chooser.
 */
package com.lostpolygon.unity.livewallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;

public final class LiveWallpaperUtility {

    /** The stand-in has no preview of its own, so the flag changes nothing here. */
    public static void openWallpaperPreview(Context context, boolean flag) {
        context.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
    }
}
