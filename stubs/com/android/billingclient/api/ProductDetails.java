// Stand-in for the Google Play Billing client library, which needs Google Play's billing service on a device (see README).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Shows a catalog entry (see BillingServiceStandIn) through the library's getter names. */
public final class ProductDetails {
    private final JSONObject entry;

    ProductDetails(JSONObject entry) {
        this.entry = entry;
    }

    public String getProductId() {
        return entry.optString("productId");
    }

    public String getProductType() {
        return entry.optString("type");
    }

    public String getTitle() {
        return entry.optString("title");
    }

    public String getDescription() {
        return entry.optString("description");
    }

    /** The price of a one-time product; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(getProductType()) ? new OneTimePurchaseOfferDetails() : null;
    }

    /** A subscription's offers, one for each offer token; null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(getProductType())) {
            return null;
        }
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        JSONArray tokens = entry.optJSONArray("offerTokens");
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            offers.add(new SubscriptionOfferDetails(tokens.optString(i)));
        }
        return offers;
    }

    public final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return entry.optString("price");
        }
    }

    public final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }

        /**
         * The library's subscription offer has no getFormattedPrice; its prices come from
         * getPricingPhases.
         */
        public String getFormattedPrice() {
            return entry.optString("price");
        }
    }
}
