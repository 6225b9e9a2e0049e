// Stand-in for Google Play Billing (not served to this build): no store is reachable, so it answers
// unpaid. The product is listed with a price, no purchase exists and a purchase flow ends unpaid.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mProduct;
    private final String mToken;
    private final int mState;
    boolean mAcknowledged;

    public Purchase(String product, String token, int state) {
        mProduct = product;
        mToken = token;
        mState = state;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProduct);
    }

    public int getPurchaseState() {
        return mState;
    }

    public String getPurchaseToken() {
        return mToken;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }
}
