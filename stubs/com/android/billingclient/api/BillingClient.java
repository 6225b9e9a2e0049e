// Stand-in for Google Play Billing (not served to this build): no store is reachable, so it answers
// unpaid. The product is listed with a price, no purchase exists and a purchase flow ends unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers as a store would whose user owns only the purchases in {@link #sOwnedPurchases}: none
 * unless a test puts one there. Results arrive on the main thread, as the library delivers them.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** What the store holds for this user. */
    public static final List<Purchase> sOwnedPurchases = new ArrayList<>();
    static final String PRICE = "US$1.99";

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mReady = true;
        // Always reports OK on the next main-loop turn; the real client binds to the Play Store
        // service, can fail, and may later call onBillingServiceDisconnected, which this stub
        // never calls.
        mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        // Every requested id comes back with the same fixed title and PRICE; the real store lists
        // only products set up for the app.
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, "Remove ads", PRICE));
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** The flow completes only for a product the user already holds; otherwise it ends unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase owned = params.skuDetails == null ? null : find(params.skuDetails.getSku());
        mHandler.post(() -> {
            // No purchase page is shown, so an unowned product always ends as USER_CANCELED, where
            // the real flow lets the user pay.
            if (owned == null) {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(owned);
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        // The product type in params is ignored here, while the real query filters by it.
        final List<Purchase> purchases = new ArrayList<>(sOwnedPurchases);
        mHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final Purchase purchase = findByToken(params.purchaseToken);
        if (purchase != null) purchase.mAcknowledged = true;
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final Purchase purchase = findByToken(params.purchaseToken);
        sOwnedPurchases.remove(purchase);
        mHandler.post(() -> listener.onConsumeResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    private static Purchase find(String product) {
        for (Purchase purchase : sOwnedPurchases) {
            if (purchase.getProducts().contains(product)) return purchase;
        }
        return null;
    }

    private static Purchase findByToken(String token) {
        for (Purchase purchase : sOwnedPurchases) {
            if (purchase.getPurchaseToken().equals(token)) return purchase;
        }
        return null;
    }
}
