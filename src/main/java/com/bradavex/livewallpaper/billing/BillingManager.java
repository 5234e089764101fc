/*
 * Wraps a BillingClient for one activity and reports its answers to a BillingUpdatesListener. The
 * constructor builds the client with this object as its purchase listener and starts the
 * connection. When setup reports OK, the code is stored, the listener is told, and owned in-app
 * purchases are queried at once. Purchase-flow results come back through onPurchasesUpdated, which
 * sorts them into three listener callbacks by response code. destroy must be the last call,
 * because it sets the client to null and any later method would throw a NullPointerException.
 */
package com.bradavex.livewallpaper.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Connects one activity to the billing client and hands the client's answers to a
 * BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /** The response code until setup ends with OK. */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
        void onPurchasesCancel();
        void onPurchasessUnkownCode();
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient;
    /**
     * Only the OK branch of the setup callback assigns this, so after a failed setup it stays at
     * BILLING_MANAGER_NOT_INITIALIZED and callers can compare it with OK.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // setListener(this) sends purchase-flow results to onPurchasesUpdated below. It has to be
        // set before build, since build hands the listener to the client it creates.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // The setup result comes through this callback, not as a return value. The BillingClient
        // here posts it to the main looper, so the listener hears of it only after the constructor
        // has returned.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d(TAG, "Setup finished. Response code: " + responseCode);
                // A setup code other than OK is only logged: the listener gets no setup callback
                // and no purchase query runs.
                if (responseCode == BillingResponse.OK) {
                    mBillingClientResponseCode = responseCode;
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    // Querying right after setup lets the listener learn of purchases that are
                    // already owned without starting a flow; PaidActivity, for one, finishes when
                    // this list is not empty.
                    queryPurchases();
                }
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /** Hands the owned "inapp" purchases to the listener. */
    public void queryPurchases() {
        mBillingUpdatesListener.onPurchasesUpdated(mBillingClient.queryPurchases(BillingClient.SkuType.INAPP));
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        // The returned code is ignored; the outcome arrives through onPurchasesUpdated instead.
        mBillingClient.launchBillingFlow(mActivity, skuId, billingType);
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        // OK with a null list does not take this branch and ends in the unknown-code branch.
        if (resultCode == BillingResponse.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else if (resultCode == BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow");
            mBillingUpdatesListener.onPurchasesCancel();
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            mBillingUpdatesListener.onPurchasessUnkownCode();
        }
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        mBillingClient.querySkuDetailsAsync(itemType, skuList, listener);
    }

    /** Ends the connection; the manager is not used afterwards. */
    public void destroy() {
        // The null check lets destroy run twice, and isReady skips endConnection when no
        // connection is up.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        mBillingClient = null;
    }
}
