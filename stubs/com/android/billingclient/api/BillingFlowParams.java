// Stand-in for the Google Play Billing client library, which needs Google Play's billing service on a device (see README).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's store sells each product as it is: account and profile ids, offer personalization
 * and subscription replacements are accepted and not kept.
 */
public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            params.productDetailsParamsList.addAll(productDetailsParamsList);
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            return this;
        }

        public Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            return this;
        }

        /**
         * Returns the builder's own params without any check, so later setter calls still change
         * it; the library's build throws IllegalArgumentException when no product details were
         * given.
         */
        public BillingFlowParams build() {
            return params;
        }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                params.offerToken = offerToken;
                return this;
            }

            public Builder setSubscriptionProductReplacementParams(SubscriptionProductReplacementParams replacementParams) {
                return this;
            }

            /**
             * Returns the builder's own params without any check; the library's build throws when
             * no ProductDetails was set.
             */
            public ProductDetailsParams build() {
                return params;
            }
        }

        public static final class SubscriptionProductReplacementParams {
            public static Builder newBuilder() {
                return new Builder();
            }

            public static final class Builder {
                public Builder setOldProductId(String oldProductId) {
                    return this;
                }

                public Builder setReplacementMode(int replacementMode) {
                    return this;
                }

                public SubscriptionProductReplacementParams build() {
                    return new SubscriptionProductReplacementParams();
                }
            }
        }
    }

    public static final class SubscriptionUpdateParams {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setOldPurchaseToken(String purchaseToken) {
                return this;
            }

            public Builder setOriginalExternalTransactionId(String externalTransactionId) {
                return this;
            }

            public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) {
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams();
            }
        }
    }
}
