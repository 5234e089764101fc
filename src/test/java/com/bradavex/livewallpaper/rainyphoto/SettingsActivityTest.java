/*
 * Robolectric tests that drive the settings screen, the launcher activity, PaidActivity and the
 * image-crop flow through their lifecycles. What reaches the wallpaper is checked by reading the
 * log lines that the events proxy writes under the tag LiveWallpaperEvents, one for each event.
 * Billing outcomes follow the BillingClient here: it owns nothing unless setOwnedSkusForTest names
 * SKUs, and it ends every purchase flow with BILLING_UNAVAILABLE. Started activities are taken off
 * the shadow's queue one at a time, so each assertion reads the next start in order.
 */
package com.bradavex.livewallpaper.rainyphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The exact toast text expected when the camera permission is denied.
     */
    private static final String DENIED = "Cancelling, required permissions are not granted";

    private static ActivityController<SettingsActivity> settings() {
        // The tests rely on the billing setup callback, which is posted to the main looper, having
        // run by the time setup returns; ownedPurchaseUnlocksAndIsSaved sees the unlock straight
        // after this call.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private static void click(SettingsActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // Calls the click listener directly instead of tapping, so a preference without a click
        // listener fails here with a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static List<String> wallpaperEvents() {
        // Keeps only the message text, in logged order, so tests can compare event sequences
        // exactly.
        return ShadowLog.getLogsForTag("LiveWallpaperEvents").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static void assertOpens(Activity activity, String address) {
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started, so each call checks a different start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(address, intent.getDataString());
    }

    private static void assertUnlocked(SettingsActivity activity) {
        // Unlocked means that the unlock category is gone from the screen and the custom
        // background preference is enabled.
        assertNull(activity.findPreference("unlock_cat_options"));
        assertTrue(activity.findPreference("CustomBackground_pref").isEnabled());
    }

    private static void clickCustomBackgroundAndAskCamera(SettingsActivity activity) {
        click(activity, "CustomBackground_pref");
        assertEquals(CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity; reading it here clears
        // it, so the next start read is the image pick.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // Start and settings screen

    @Test
    public void launcherOpensWallpaperChooserAndFinishes() {
        Context app = RuntimeEnvironment.getApplication();
        // Looks up the launcher entry in the merged manifest, so a change to which activity
        // launches the app fails here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartWallpaperPreviewActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(StartWallpaperPreviewActivity.class, launch).setup().get();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // isFinishing being true means the activity called finish during setup instead of staying
        // behind the chooser.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpenLockedWithEveryPreference() {
        SettingsActivity activity = settings().get();
        for (String key : new String[] {"PreferenceScreen", "unlock_cat_options", "UnlockFeatures_pref",
                "features_cat_options", "CustomBackground_pref", "Reset_pref", "Rate_pref", "More_pref",
                "getLW2_pref", "getLW3_pref", "getLW4_pref", "getLW5_pref", "PrivatePolicy_pref"}) {
            // The key is passed as the message, so a missing preference is named in the failure.
            assertNotNull(key, activity.findPreference(key));
        }
        assertTrue(activity.findPreference("UnlockFeatures_pref").isEnabled());
        // A fresh install is locked: the unlock entry is enabled and the custom background stays
        // disabled.
        assertFalse(activity.findPreference("CustomBackground_pref").isEnabled());
    }

    @Test
    public void settingChangesReachWallpaperOnlyWhileInFront() {
        ActivityController<SettingsActivity> controller = settings();
        CheckBoxPreference rain = (CheckBoxPreference) controller.get().findPreference("Rain_pref");
        // Flipping the current value makes sure the value changes whatever the default is, so a
        // change listener has something to report.
        rain.setChecked(!rain.isChecked());
        controller.pause();
        rain.setChecked(!rain.isChecked());
        // The second flip happened after pause and must not appear: the only expected events are
        // the trigger logged while the screen came up and one change.
        assertEquals(List.of("preferencesActivityTriggered", "preferenceChanged Rain_pref"), wallpaperEvents());
    }

    @Test
    public void resetClearsDefaultsAndTellsWallpaper() {
        SettingsActivity activity = settings().get();
        // commit writes at once, so Reset has a stored value to clear; without it the isEmpty
        // check would pass anyway.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("Rain_pref", false).commit();
        click(activity, "Reset_pref");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getAll().isEmpty());
        assertEquals("SETTINGS BACK TO DEFAULT. Close and open Settings panel.", ShadowToast.getTextOfLatestToast());
        // The trailing space is the separator that the events proxy writes before the event data,
        // which is empty here.
        assertTrue(wallpaperEvents().contains("customEventReceived reset "));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void linksAndButtonsOpenTheirAddresses() {
        SettingsActivity activity = settings().get();
        String[][] links = {
                {"Rate_pref", "market://details?id=com.bradavex.livewallpaper.rainyphoto"},
                {"More_pref", "market://search?q=pub:wallpaperstudio.example"},
                {"getLW2_pref", "market://details?id=com.bradavex.tdfimages.livewallpaper"},
                {"getLW3_pref", "market://details?id=com.bradavex.galaxypacklivewallpaper"},
                {"getLW4_pref", "market://details?id=com.bradavex.livewallpaper.amoled"},
                {"getLW5_pref", "market://details?id=com.bradavex.motionlivewallpaper"},
                {"PrivatePolicy_pref", "http://wallpaperstudio.example/private-policy/"}};
        for (String[] link : links) {
            click(activity, link[0]);
            // Each click uses up its own started intent, so a preference that starts nothing makes
            // assertOpens fail on null.
            assertOpens(activity, link[1]);
        }
        activity.findViewById(R.id.blogButton).performClick();
        assertOpens(activity, "http://wallpaperstudio.example");
        activity.findViewById(R.id.facebookButton).performClick();
        assertOpens(activity, "https://www.facebook.com/wallpaperstudioapps/");
        activity.findViewById(R.id.twitterButton).performClick();
        assertOpens(activity, "http://twitter.com/wallpaperstudioNet");
        activity.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT, and only the start of its text is
        // checked.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi, see this livewallpaper"));
    }

    @Test
    public void freeUnlockEnablesBothCategoriesOnNextResumeOnce() {
        ActivityController<SettingsActivity> controller = settings();
        SettingsActivity.getInstance().setFreeFeaturesActive(true);
        // The flag set on the running instance takes effect only at the next resume; the pause and
        // resume here apply it.
        controller.pause().resume();
        assertTrue(controller.get().findPreference("UnlockFeatures_pref").isEnabled());
        assertTrue(controller.get().findPreference("CustomBackground_pref").isEnabled());
        // After the resume that applied it, the flag is back to false, so later resumes do not
        // apply it again.
        assertFalse(controller.get().freeUnlock);
    }

    // Billing

    @Test
    public void unpaidPurchaseFlowUnlocksNothing() {
        SettingsActivity activity = settings().get();
        click(activity, "UnlockFeatures_pref");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaidActivity.class.getName(), intent.getComponent().getClassName());
        // Builds PaidActivity from the intent that settings started, just as it would be launched.
        PaidActivity paid = Robolectric.buildActivity(PaidActivity.class, intent).setup().get();
        paid.findViewById(R.id.premium2Button).performClick();
        // The client answers any purchase flow with BILLING_UNAVAILABLE and a null list, so
        // BillingManager logs an unknown code and PaidActivity ignores that callback and stays
        // open.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream().anyMatch(log -> log.msg.contains("unknown resultCode")));
        assertFalse(paid.isFinishing());
        assertFalse(activity.findPreference("CustomBackground_pref").isEnabled());
        // Nothing is unlocked, and no premium2 flag is written to the activity's private
        // preferences.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("premium2", false));
    }

    @Test
    public void ownedPurchaseUnlocksAndIsSaved() {
        // From here on, the inapp query reports premium2 as owned, so the query that follows setup
        // delivers it.
        BillingClient.setOwnedSkusForTest("premium2");
        try {
            SettingsActivity activity = settings().get();
            assertUnlocked(activity);
            assertEquals("NEW FEATURES UNLOCKED", ShadowToast.getTextOfLatestToast());
            // The first unlock shows a toast and saves the premium2 flag.
            assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("premium2", false));
        } finally {
            // An empty argument list leaves nothing owned, both for the rest of this test and for
            // later code.
            BillingClient.setOwnedSkusForTest();
        }
        int toasts = ShadowToast.shownToastCount();
        assertUnlocked(settings().get());
        // The second screen finds nothing owned, so it can unlock only from the saved flag; an
        // unchanged toast count shows that it did so without announcing it again.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void destroyEndsBillingConnectionAndDropsInstance() {
        ActivityController<SettingsActivity> controller = settings();
        // Reads the private fields mBillingManager and mBillingClient by name, so renaming either
        // of them breaks this test.
        BillingClient client = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "mBillingManager"), "mBillingClient");
        assertTrue(client.isReady());
        controller.destroy();
        // BillingManager.destroy calls endConnection only while the client is ready, and that call
        // clears the ready flag.
        assertFalse(client.isReady());
        assertNull(SettingsActivity.getInstance());
    }

    // Custom background

    @Test
    public void customBackgroundIsPickedCroppedAndSent() throws Exception {
        SettingsActivity activity = settings().get();
        clickCustomBackgroundAndAskCamera(activity);
        // The grant is recorded in the shadow as well, because the result callback only carries
        // the answer and later permission checks read the shadow's grants.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A real 300×400 PNG, so the picker result and the crop can decode it.
        File image = new File(activity.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the crop file may remain in the cache at the end, so this older file has to be
        // removed somewhere in the flow.
        assertTrue(new File(activity.getCacheDir(), "old.jpg").createNewFile());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picked file can be read, so no storage request comes in between and the next start
        // is the crop.
        Intent cropRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        Bitmap cropped = BitmapFactory.decodeFile(result.getData().getPath());
        // Trace: the image keeps its full height of 400, so the fixed-aspect branch cut the width.
        // Height 400 times aspectX over aspectY gave 250, and the 50 spare pixels were split
        // evenly, moving the left edge to 25.
        assertEquals(250, cropped.getWidth());
        assertEquals(400, cropped.getHeight());

        shadowOf(activity).receiveResult(cropRequest, Activity.RESULT_OK, result);
        // The wallpaper receives the cropped file's path, not the picked image's path.
        assertTrue(wallpaperEvents().contains("customEventReceived OnUriTexture " + result.getData().getPath()));
        assertArrayEquals(new String[] {result.getData().getLastPathSegment()}, activity.getCacheDir().list());
    }

    @Test
    public void deniedCameraPermissionOpensNothing() {
        SettingsActivity activity = settings().get();
        clickCustomBackgroundAndAskCamera(activity);
        activity.onRequestPermissionsResult(CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreadablePickAsksForStorageThenCropGivesNoResult() {
        SettingsActivity activity = settings().get();
        Uri missing = Uri.fromFile(new File(activity.getFilesDir(), "missing.png"));
        // Acts as if the picker had returned a file that does not exist; storage permission is not
        // granted and the file cannot be opened, so a storage request follows.
        activity.onActivityResult(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals(CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is only reported in the result and not recorded in the shadow; settings goes
        // on to the crop all the same.
        activity.onRequestPermissionsResult(CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent cropRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(missing, cropRequest.getData());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        // Opening the missing file throws inside CropImageActivity, so it sets no result and the
        // caller sees RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // The cancelled result comes back with null data, for which getActivityResult returns
        // null, and no texture event may be sent.
        activity.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertFalse(wallpaperEvents().stream().anyMatch(event -> event.contains("OnUriTexture")));
    }
}
