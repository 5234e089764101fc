package com.bradavex.livewallpaper.rainyphoto;

import android.app.Activity;
import android.os.Bundle;

import com.lostpolygon.unity.livewallpaper.LiveWallpaperUtility;

/**
 * The "dummy" activity that opens the wallpaper preview utility screen
 * */
public class StartWallpaperPreviewActivity extends Activity {
	/**
	 * Opens the wallpaper preview and finishes at once, so this activity never shows a screen of
	 * its own.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LiveWallpaperUtility.openWallpaperPreview(this, false);
		finish();
	}
}
