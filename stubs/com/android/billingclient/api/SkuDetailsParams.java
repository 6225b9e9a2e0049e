// Stand-in for Google Play Billing (not served to this build): no store is reachable, so it answers
// unpaid. The product is listed with a price, no purchase exists and a purchase flow ends unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus = new ArrayList<>();

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /** The store sells only in-app products here, so the type changes nothing. */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }
}
