// Stand-in for Google Play Billing (not served to this build): no store is reachable, so it answers
// unpaid. The product is listed with a price, no purchase exists and a purchase flow ends unpaid.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    SkuDetails(String sku, String title, String price) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
