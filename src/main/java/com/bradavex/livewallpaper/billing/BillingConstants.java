package com.bradavex.livewallpaper.billing;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SKUs sold in the app, and the SKU-token pairs of purchases waiting to be consumed.
 */
public final class BillingConstants {

    private static final String[] IN_APP_SKUS = {"premium1", "premium2", "premium3"};

    private static final BillingConstants sInstance = new BillingConstants();

    private final List<ConsumeSku> mTokenSku = new ArrayList<>();

    public static BillingConstants getInstance() {
        return sInstance;
    }

    /** The SKUs of the given type; only "inapp" items are sold. */
    public static List<String> getSkuList(String itemType) {
        return BillingClient.SkuType.INAPP.equals(itemType) ? Arrays.asList(IN_APP_SKUS) : new ArrayList<String>();
    }

    public List<ConsumeSku> getTokenSku() {
        return mTokenSku;
    }

    public void cleanTokenSku() {
        mTokenSku.clear();
    }

    /** A purchased SKU and the token of that purchase. */
    public static final class ConsumeSku {
        private final String mSku;
        private final String mToken;

        public ConsumeSku(String sku, String token) {
            mSku = sku;
            mToken = token;
        }

        public String getSKU() {
            return mSku;
        }

        public String getToken() {
            return mToken;
        }
    }
}
