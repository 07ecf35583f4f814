// Stand-in for the Google Play Billing client library, which needs Google Play's billing service on a device (see README).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * This build accepts a missing token; the library's build throws.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
