// Stand-in for Google Play Billing (not served to this build): no store is reachable, so it answers
// unpaid. The product is listed with a price, no purchase exists and a purchase flow ends unpaid.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
