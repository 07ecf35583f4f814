// Stand-in for the Google Play Billing client library, which needs Google Play's billing service on a device (see README).
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        /** The stand-in's store never suspends a subscription, so this changes nothing. */
        public Builder includeSuspendedSubscriptions(boolean include) {
            return this;
        }

        /**
         * Unset type passes; the library throws.
         */
        public QueryPurchasesParams build() {
            return params;
        }
    }
}
