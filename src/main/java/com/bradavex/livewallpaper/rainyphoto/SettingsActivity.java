/*
 * Builds the wallpaper's settings screen from a preference resource, sends preference and button
 * clicks to browser or store intents, a settings reset or the paid-features screen, and forwards
 * each default-preference change to the Unity wallpaper events proxy while the screen is resumed.
 * Purchase state is held in three booleans. loadData reads them from this activity's own
 * preferences at creation, billing callbacks in UpdateListener set them, and saveData writes them
 * back. activeFeatures then enables either the unlock category or the features category. A custom
 * background goes from the image chooser, through optional permission requests, to a fixed 10:16
 * crop whose file path is sent to the wallpaper before the other cache files are deleted.
 */
package com.bradavex.livewallpaper.rainyphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lostpolygon.unity.livewallpaper.LiveWallpaperUnityFacade;
import com.bradavex.livewallpaper.billing.BillingConstants;
import com.bradavex.livewallpaper.billing.BillingManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

/**
 * One instance serves both listener roles: preference rows are told apart by key in
 * onPreferenceClick, view buttons by id in onClick.
 */
public class SettingsActivity extends PreferenceActivity implements OnPreferenceClickListener, OnClickListener {

    private static final String TAG="SettingsActivity";

	/**
	 * onCreate assigns this and onDestroy clears it. It is null while no instance lives.
	 */
	private static SettingsActivity _instance;
	
	/**
	 * Set to this in onCreate just before billing setup; loadData and saveData read preferences
	 * through it, so neither may run before that assignment.
	 */
	private Activity mActivity;
	private Preference rate_pref;
	private Preference more_pref;
	private Preference getLW2_pref;
	private Preference getLW3_pref;
	private Preference getLW4_pref;
	private Preference getLW5_pref;
    private Preference privatePolicy_pref;
	private Preference unlock_pref;
	private Preference reset_pref;
	private UpdateListener mUpdateListener;
	private BillingManager mBillingManager;
	/**
	 * Each flag stands for one in-app product id; activeFeatures treats any one of them being true
	 * as unlocked.
	 */
	private boolean mIsPremium1 = false;
	private boolean mIsPremium2 = false;
	private boolean mIsPremium3 = false;
	/**
	 * Set through setFreeFeaturesActive; onResume consumes it once, resetting it to false before
	 * calling activeFeatures(true).
	 */
	public boolean freeUnlock = false;
	/**
	 * True only when loadData found no stored purchase, so the "unlocked" toast shows only when
	 * this instance started out locked.
	 */
	public boolean showAlertUnlock = false;
	PreferenceCategory unlockCat;
	PreferenceCategory featuresCat;
	PreferenceCategory freeArt;
	
	public static SettingsActivity getInstance() {
		return _instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance=this;		
		// Must come before the findPreference calls below; a key missing from the resource gives
		// null and the following listener call would throw.
		addPreferencesFromResource(R.xml.preferences);
       	
		// GET REFERENCES TO PREFERENCES SCREEN ELEMENTS AND ADD LISTENERS
		rate_pref = findPreference("Rate_pref");
		rate_pref.setOnPreferenceClickListener(this);

		more_pref = findPreference("More_pref");
    	more_pref.setOnPreferenceClickListener(this);

    	reset_pref = findPreference("Reset_pref");
    	reset_pref.setOnPreferenceClickListener(this);
    	
    	getLW2_pref = findPreference("getLW2_pref");
    	getLW2_pref.setOnPreferenceClickListener(this);
    	
    	getLW3_pref = findPreference("getLW3_pref");
    	getLW3_pref.setOnPreferenceClickListener(this);
    	
    	getLW4_pref = findPreference("getLW4_pref");
    	getLW4_pref.setOnPreferenceClickListener(this);

    	getLW5_pref = findPreference("getLW5_pref");
    	getLW5_pref.setOnPreferenceClickListener(this);

    	unlock_pref = findPreference("UnlockFeatures_pref");
    	unlock_pref.setOnPreferenceClickListener(this);
    	
        // Both categories are read by activeFeatures at the end of onCreate, so they must be
        // looked up first.
        unlockCat = (PreferenceCategory)findPreference("unlock_cat_options");
        featuresCat = (PreferenceCategory)findPreference("features_cat_options");
        privatePolicy_pref = findPreference("PrivatePolicy_pref");
        privatePolicy_pref.setOnPreferenceClickListener(this);

        Preference customPref = findPreference("CustomBackground_pref");
        // If the crop library says camera permission must be requested explicitly, the chooser
        // opens only after onRequestPermissionsResult sees a grant; otherwise it opens at once and
        // its result comes back to onActivityResult as PICK_IMAGE_CHOOSER_REQUEST_CODE.
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (CropImage.isExplicitCameraPermissionRequired(SettingsActivity.this)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
                } else {
                    CropImage.startPickImageActivity(SettingsActivity.this);
                }
                return true;
            }
        });
    	
        mActivity = this;
        // INIT BILLING
		mUpdateListener = new UpdateListener();
		mBillingManager = new BillingManager(mActivity, mUpdateListener);
		
		// Stored purchases are loaded before activeFeatures so the screen shows the right
		// categories before any billing callback arrives.
		loadData();
		activeFeatures();
	}

	@Override
	public void onResume() {
		super.onResume();
	    LiveWallpaperUnityFacade.getEventsProxy().preferencesActivityTriggered();
	    // The listener is registered here and removed in onPause, so key changes reach the
	    // wallpaper only while this screen is resumed; mDefaultPreferences is first assigned here,
	    // and the reset click relies on it.
	    mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    mDefaultPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		
		// INIT INAPP PURCHASES	
		if(mBillingManager!=null&&(mBillingManager.getBillingClientResponseCode()==0)){
			mBillingManager.queryPurchases();		 
		}
	
		// One-shot: the flag is cleared before use, so a later resume does not repeat the free
		// unlock.
		if (freeUnlock)
		{
			freeUnlock = false;
			activeFeatures(true);
		}
				
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}	
	
    private SharedPreferences mDefaultPreferences;
    /**
     * Kept in a final field so the very same instance can be unregistered in onPause; each changed
     * key name is passed to the proxy unchanged.
     */
    private final OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        	LiveWallpaperUnityFacade.getEventsProxy().preferenceChanged(key);
        }
    };	

	public void onDestroy() {
	    // The static reference is cleared only if it still points here, since a newer instance's
	    // onCreate may already have replaced it.
	    if (mBillingManager != null) {
            mBillingManager.destroy();
	    }
	    if (_instance == this) {
	        _instance = null;
	    }
	    super.onDestroy();
	}	
	
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
	
    	// Keys are compared ignoring case; a key that matches no branch does nothing, and the
    	// click is still reported as handled.
    	if (preference.getKey().compareToIgnoreCase("icon_visit_pref")==0) {
    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallpaperstudio.example"));
    		startActivity(browserIntent);
    	}
    	else if (preference.getKey().compareToIgnoreCase("More_pref")==0) {	
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:wallpaperstudio.example"));
	    	startActivity(browserIntent);
    	}
    	else if (preference.getKey().compareToIgnoreCase("Rate_pref")==0) {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradavex.livewallpaper.rainyphoto"));
	    	startActivity(browserIntent);
    	}
    	else if (preference.getKey().compareToIgnoreCase("Reset_pref")==0) {
	    	// commit writes the cleared default preferences synchronously before the "reset"
	    	// event, with an empty payload, is sent to the wallpaper; the purchase flags live in a
	    	// separate file and survive this.
	    	mDefaultPreferences.edit().clear().commit();
	    	Toast.makeText(mActivity, "SETTINGS BACK TO DEFAULT. Close and open Settings panel.", Toast.LENGTH_LONG).show();
	    	LiveWallpaperUnityFacade.getEventsProxy().customEventReceived("reset", "");
    	}
    	else if (preference.getKey().compareToIgnoreCase("getLW2_pref")==0) {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradavex.tdfimages.livewallpaper"));
	    	startActivity(browserIntent);
    	}
    	else if (preference.getKey().compareToIgnoreCase("getLW3_pref")==0) {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradavex.galaxypacklivewallpaper"));
	    	startActivity(browserIntent);
    	}    	
    	else if (preference.getKey().compareToIgnoreCase("getLW4_pref")==0) {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradavex.livewallpaper.amoled"));
	    	startActivity(browserIntent);
    	} 
    	else if (preference.getKey().compareToIgnoreCase("getLW5_pref")==0) {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradavex.motionlivewallpaper"));
	    	startActivity(browserIntent);
    	}
    	else if (preference.getKey().compareToIgnoreCase("UnlockFeatures_pref")==0) {
	    	
	    	// Unlocking does not start a purchase here; it opens PaidActivity.
	    	Intent i = new Intent(this, PaidActivity.class);
        	startActivity(i);	

    	}
        else if (preference.getKey().compareToIgnoreCase("PrivatePolicy_pref")==0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallpaperstudio.example/private-policy/"));
            startActivity(browserIntent);
        }
    	
	   return true;
	}
	
	@Override
	public void onClick(View v) {
		// Only these four button ids are handled; any other view id is ignored.
		if (v.getId() == R.id.blogButton) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallpaperstudio.example"));
			startActivity(browserIntent);
		} else if (v.getId() == R.id.facebookButton) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/wallpaperstudioapps/"));
			startActivity(browserIntent);
		} else if (v.getId() == R.id.twitterButton) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/wallpaperstudioNet"));
			startActivity(browserIntent);
		} else if (v.getId() == R.id.shareButton) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the share target from the task when the
			// task is reset from the launcher.
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			share.putExtra(Intent.EXTRA_SUBJECT, "WallpaperStudio livewallpaper");
			share.putExtra(Intent.EXTRA_TEXT, "Hi, see this livewallpaper from WALLPAPERSTUDIO! https://play.google.com/store/apps/details?id=com.bradavex.livewallpaper.rainyphoto");

			startActivity(Intent.createChooser(share, "SHARE IT:"));		 
	    }
	}
	
	
	/**
	 * Listener to billing setup, purchase and consume updates.
	 */
	private class UpdateListener implements BillingManager.BillingUpdatesListener {

	    @Override
	    public void onBillingClientSetupFinished() {
	        onBillingManagerSetupFinished();
	    }

		@Override
		public void onPurchasesUpdated(List<Purchase> purchaseList) {

	    	// mark purchased items
	    	for (Purchase purchase : purchaseList) {
	    		// Unknown product ids are ignored. Flags are only ever set true here and never
	    		// cleared, so a product missing from a later list keeps its earlier state.
	    		switch (purchase.getSku()) {
	    		case "premium1":
	    			mIsPremium1 = true;
	    			break;
	    		case "premium2":
	    			mIsPremium2 = true;
	    			break;
	    		case "premium3":
	    			mIsPremium3 = true;
	    			break;
	    		}
	    	}

	    	// update UI after purchases
	        SettingsActivity.this.onPurchasesUpdated();
		}

		@Override
		public void onConsumeFinished(String token, int result) {
			// Result 0 means success: a flag is set only for a stored entry whose SKU matches a
			// product and whose token equals the consumed token, and the stored list is then
			// cleared. Flags are saved and categories refreshed even when the result is non-zero
			// or the list is null.
			if (result == 0) {
				// Consume has been successful
                List<BillingConstants.ConsumeSku> items=BillingConstants.getInstance().getTokenSku();
                if(items!=null){
                    for (BillingConstants.ConsumeSku consumeSku:items) {
                    switch (consumeSku.getSKU()) {
                        case "premium1":
                            if(consumeSku.getToken().contentEquals(token))
                                mIsPremium1 = true;
                            break;
                        case "premium2":
                            if(consumeSku.getToken().contentEquals(token))
                                mIsPremium2 = true;
                            break;
                        case "premium3":
                            if(consumeSku.getToken().contentEquals(token))
                                mIsPremium3 = true;
                            break;
                    }
                }
                    BillingConstants.getInstance().cleanTokenSku();
                }
			}
			saveData();
	    	activeFeatures();			
		}

		@Override
		public void onPurchasesCancel() {
			SettingsActivity.this.onPurchasesCancel();
		}

		@Override
		public void onPurchasessUnkownCode() {
			SettingsActivity.this.onPurchasessUnkownCode();
		}
	}
	
	private void querySkuDetails() {
		final long time = System.currentTimeMillis();
        // Details are requested for the "inapp" product list; a non-zero response code or a null
        // list ends the callback early.
        final List<String> skuList = BillingConstants.getSkuList("inapp");
        
		mBillingManager.querySkuDetailsAsync("inapp", skuList,
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // return if failed to query
                        if (responseCode != 0 || skuDetailsList == null) {
                            return;
                        }

			    		for (SkuDetails details : skuDetailsList) {
			    		}
					}
		});		
	}	
	

	// called from mUpdateListener version
	private void onBillingManagerSetupFinished() {
		 querySkuDetails();
	}

	// called from mUpdateListener version
	private void onPurchasesUpdated() {
		// The categories are updated first, then the flags are persisted; apply writes in the
		// background.
		activeFeatures();
		saveData();
	}
	
	// called from mUpdateListener version
	private void onPurchasesCancel() {
	}
	
	// called from mUpdateListener version
	private void onPurchasessUnkownCode() {
	}	

	/**
	 * Each buy method starts the purchase flow for one fixed product id of type "inapp".
	 */
	private void buyPremium1() {
		String sku = "premium1";
		String skuType = "inapp";
		mBillingManager.initiatePurchaseFlow(sku, skuType);
	}

	private void buyPremium2() {
		String sku = "premium2";
		String skuType = "inapp";
		mBillingManager.initiatePurchaseFlow(sku, skuType);
	}

	private void buyPremium3() {
		String sku = "premium3";
		String skuType = "inapp";
		mBillingManager.initiatePurchaseFlow(sku, skuType);
	}	
	
	private void saveData() {
		// getPreferences uses a file private to this activity, separate from the default
		// preferences that the reset option clears.
		SharedPreferences.Editor spe = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
		spe.putBoolean("premium1", mIsPremium1);
		spe.putBoolean("premium2", mIsPremium2);
		spe.putBoolean("premium3", mIsPremium3);
		spe.apply();
	}
	
	private void loadData() {
		// restore purchases from shared prefs (by default not purchased)
		SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE);
		mIsPremium1 = sp.getBoolean("premium1", false);
		mIsPremium2 = sp.getBoolean("premium2", false);
		mIsPremium3 = sp.getBoolean("premium3", false);
		// Example: stored values false, false, false give showAlertUnlock true; any true value
		// gives false.
		if (!mIsPremium1&&!mIsPremium2&&!mIsPremium3)
			showAlertUnlock = true;
		else
			showAlertUnlock = false;

	}	

	
	/**
	 * With no purchase, the unlock category is enabled and the features category disabled.
	 * Otherwise the unlock category is disabled, removed from the root screen and the features are
	 * enabled; nothing in this class adds the category back.
	 */
	private void activeFeatures() {
		if(!mIsPremium1&&!mIsPremium2&&!mIsPremium3){
			unlockCat.setEnabled(true);
			featuresCat.setEnabled(false);
		}
		else{
			unlockCat.setEnabled(false);
			// If the root screen has no "PreferenceScreen" key, the unlock category stays on
			// screen but disabled.
			PreferenceScreen preferenceScreen =(PreferenceScreen) findPreference("PreferenceScreen");
			if (preferenceScreen != null) {
				preferenceScreen.removePreference(unlockCat);
			}
			featuresCat.setEnabled(true);
			if (showAlertUnlock){
            Toast toast = Toast.makeText(getApplicationContext(),
                    "NEW FEATURES UNLOCKED", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
			}
		}
	}
	
	public void setFreeFeaturesActive(boolean unlockfree) {
		freeUnlock = unlockfree;
	}
	
	/**
	 * Ignores the purchase flags. True enables both categories and leaves the unlock category in
	 * place, unlike the purchase path; false restores the locked layout.
	 */
	public void activeFeatures(boolean unlockfree) {
		if(unlockfree){
			unlockCat.setEnabled(true);
			featuresCat.setEnabled(true);
			if (showAlertUnlock){
            Toast toast = Toast.makeText(getApplicationContext(),
                    "NEW FEATURES UNLOCKED", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
			}
		}
		else{
			unlockCat.setEnabled(true);
			featuresCat.setEnabled(false);
		}
	}

    /**
     * Holds the picked image across the storage permission request so onRequestPermissionsResult
     * can still crop it.
     */
    private Uri mCropImageUri;

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage for this URI.
            boolean requirePermissions = false;
            // When read-storage permission is needed, cropping waits for
            // onRequestPermissionsResult instead of starting here.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                requirePermissions = true;
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            }

            if (!requirePermissions) {
                startCropImageActivity(imageUri);
            }
        }
        // Crop results are handled separately from chooser results; on any result code other than
        // RESULT_OK nothing is sent and the cache is left alone.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                Uri uri = result.getUri();
                // pass the cropped image to the wallpaper
                LiveWallpaperUnityFacade.getEventsProxy().customEventReceived("OnUriTexture", uri.getPath());
                // The cropped file's own name is kept, so only earlier cache files are removed.
                String last=uri.getLastPathSegment();
                //del old cache file
                ClearChache(last);
            }
        }
    }

    /**
     * Deletes each direct entry of the app cache directory whose name differs from keptFileName.
     * Example: cache holds a.jpg and b.jpg, kept name b.jpg, so only a.jpg is deleted. listFiles
     * returns null when the directory can't be listed, and failed deletes, such as non-empty
     * subdirectories, are ignored.
     */
    public void ClearChache(String keptFileName){
        File dir = getCacheDir();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File temp : list) {
                if (!temp.getName().contentEquals(keptFileName)) {
                    temp.delete();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array, as for an interrupted request, counts as a denial; a camera
        // grant goes on to open the chooser.
        if(requestCode==CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // A storage grant crops the URI saved in onActivityResult; without a saved URI the
            // user sees the cancel message.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // The crop window is locked to 10:16 (width to height), shows no guidelines and starts
        // with no padding from the image edges.
        CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.OFF).setAspectRatio(10, 16).setFixAspectRatio(true).setInitialCropWindowPaddingRatio(0).start(this);
    }

}
