/*
 * Stand-in for the Play Billing library's client (the billing service is not rebuilt here). It
 * answers unpaid: setup ends OK, no purchase is owned, a purchase flow ends without a purchase and
 * SKU details come back empty. Only a test's own call to setOwnedSkusForTest makes a purchase owned.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static List<String> sOwnedSkus = Collections.emptyList();

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** For tests only: the SKUs that queryPurchases reports as owned from now on. */
    public static void setOwnedSkusForTest(String... skus) {
        sOwnedSkus = List.of(skus);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /** Setup ends on the main thread, as the service answers after the caller returns. */
    public void startConnection(final BillingClientStateListener listener) {
        mReady = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mReady) {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public List<Purchase> queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            for (String sku : sOwnedSkus) {
                owned.add(new Purchase(sku));
            }
        }
        return owned;
    }

    public int launchBillingFlow(Activity activity, String sku, String skuType) {
        mListener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    public void querySkuDetailsAsync(String skuType, List<String> skus, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<>());
    }
}
