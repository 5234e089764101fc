/* Stand-in for the Play Billing library's SKU details (see BillingClient); nothing reads them. */
package com.android.billingclient.api;

public class SkuDetails {
}
