/*
 * Shows three buy buttons, and each one starts an in-app purchase flow for its SKU through a
 * BillingManager that this activity both owns and listens to. It finishes when a callback delivers
 * a non-empty purchase list, whether from the query that follows setup or from a completed flow;
 * cancels, unknown codes and empty lists leave it open.
 */
package com.bradavex.livewallpaper.rainyphoto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bradavex.livewallpaper.billing.BillingManager;

import java.util.List;

/**
 * The purchase screen opened from the settings' unlock preference. It finishes once purchases
 * come back, so that SettingsActivity queries them on resume and unlocks.
 */
public class PaidActivity extends Activity implements BillingManager.BillingUpdatesListener {

    private BillingManager mBillingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid);
        mBillingManager = new BillingManager(this, this);
        bindBuyButton(R.id.premium1Button, "premium1");
        bindBuyButton(R.id.premium2Button, "premium2");
        bindBuyButton(R.id.premium3Button, "premium3");
    }

    private void bindBuyButton(int id, final String sku) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SKU type is always INAPP, which matches the only type BillingConstants lists
                // as sold.
                mBillingManager.initiatePurchaseFlow(sku, BillingClient.SkuType.INAPP);
            }
        });
    }

    @Override
    protected void onDestroy() {
        mBillingManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onConsumeFinished(String token, int result) {
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // An empty list, such as the query after setup when nothing is owned, keeps the screen
        // open so the user can still buy.
        if (!purchases.isEmpty()) {
            finish();
        }
    }

    @Override
    public void onPurchasesCancel() {
    }

    @Override
    public void onPurchasessUnkownCode() {
    }
}
