// Stand-in for the Google Play Billing client library, which needs Google Play's billing service on a device (see README).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Connects to BillingServiceStandIn. Answers come at once, but for the outcome of a purchase
 * sheet and of a dialog, which reach their listeners later on the main looper, as a person's
 * answer would.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The features that this stand-in implements, under the library's names. */
    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String IN_APP_MESSAGING = "bbb";
        public static final String PRODUCT_DETAILS = "fff";
        public static final String BILLING_CONFIG = "ggg";
        public static final String EXTERNAL_OFFER = "kkk";
    }

    private static final List<String> FEATURES = Arrays.asList(FeatureType.SUBSCRIPTIONS,
            FeatureType.IN_APP_MESSAGING, FeatureType.PRODUCT_DETAILS, FeatureType.BILLING_CONFIG, FeatureType.EXTERNAL_OFFER);
    private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");
    private static final BillingResult NOT_CONNECTED = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final boolean autoServiceReconnection;
    private final boolean externalOffer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BillingClientStateListener stateListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Builder builder) {
        purchasesUpdatedListener = builder.purchasesUpdatedListener;
        autoServiceReconnection = builder.autoServiceReconnection;
        externalOffer = builder.externalOffer;
    }

    /**
     * The context is ignored here; the library's builder keeps it to reach Google Play's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener purchasesUpdatedListener;
        private boolean autoServiceReconnection;
        private boolean externalOffer;

        public Builder setListener(PurchasesUpdatedListener listener) {
            purchasesUpdatedListener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            autoServiceReconnection = true;
            return this;
        }

        public Builder enableExternalOffer() {
            externalOffer = true;
            return this;
        }

        /** The stand-in offers no alternative billing, so this changes nothing. */
        public Builder enableAlternativeBillingOnly() {
            return this;
        }

        /**
         * build() here checks nothing, and enablePendingPurchases above ignores its params. The
         * library's build() throws when no purchases-updated listener was set or pending purchases
         * were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    /**
     * Here the connection is made and onBillingSetupFinished is called before startConnection
     * returns. The library binds to Play's billing service and reports setup later, passing
     * through ConnectionState.CONNECTING, which this stub lacks.
     */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        connect();
        listener.onBillingSetupFinished(OK_RESULT);
    }

    private void connect() {
        connectionState = ConnectionState.CONNECTED;
        BillingServiceStandIn.connected.add(this);
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
        BillingServiceStandIn.connected.remove(this);
    }

    void serviceDied() {
        connectionState = ConnectionState.DISCONNECTED;
        stateListener.onBillingServiceDisconnected();
    }

    /** Whether a call reaches the service; with auto service reconnection a dropped client connects again first. */
    private boolean ready() {
        if (connectionState == ConnectionState.DISCONNECTED && autoServiceReconnection) {
            connect();
        }
        return connectionState == ConnectionState.CONNECTED;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready()) {
            return NOT_CONNECTED;
        }
        return FEATURES.contains(feature) ? OK_RESULT
                : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature " + feature + " is not supported.");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        if (!ready()) {
            listener.onProductDetailsResponse(NOT_CONNECTED, new QueryProductDetailsResult(found));
            return;
        }
        JSONArray catalog = BillingServiceStandIn.catalog();
        for (QueryProductDetailsParams.Product product : params.productList) {
            JSONObject entry = BillingServiceStandIn.find(catalog, product.productId, product.productType);
            if (entry != null) {
                found.add(new ProductDetails(entry));
            }
        }
        listener.onProductDetailsResponse(OK_RESULT, new QueryProductDetailsResult(found));
    }

    /** Opens the purchase sheet for products of the catalog; the buyer's outcome reaches the purchases-updated listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready()) {
            return NOT_CONNECTED;
        }
        List<String> productIds = new ArrayList<>();
        String productType = null;
        JSONArray catalog = BillingServiceStandIn.catalog();
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            JSONObject entry = product.productDetails == null ? null
                    : BillingServiceStandIn.find(catalog, product.productDetails.getProductId(), product.productDetails.getProductType());
            if (entry == null || !hasOffer(new ProductDetails(entry), product.offerToken)) {
                return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Product or offer not in the catalog.");
            }
            productIds.add(entry.optString("productId"));
            productType = entry.optString("type");
        }
        boolean paid = BillingServiceStandIn.takePaidFlow();
        String boughtType = productType;
        mainHandler.post(() -> {
            if (paid) {
                purchasesUpdatedListener.onPurchasesUpdated(OK_RESULT,
                        Collections.singletonList(BillingServiceStandIn.buy(productIds, boughtType)));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "The buyer closed the purchase sheet."), null);
            }
        });
        return OK_RESULT;
    }

    /** A one-time product needs no offer; a subscription needs one of its own. */
    private static boolean hasOffer(ProductDetails details, String offerToken) {
        if (details.getSubscriptionOfferDetails() == null) {
            return true;
        }
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            if (offer.getOfferToken().equals(offerToken)) {
                return true;
            }
        }
        return false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready()) {
            listener.onQueryPurchasesResponse(NOT_CONNECTED, new ArrayList<>());
            return;
        }
        listener.onQueryPurchasesResponse(OK_RESULT, BillingServiceStandIn.owned(params.productType));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready()) {
            listener.onAcknowledgePurchaseResponse(NOT_CONNECTED);
        } else {
            listener.onAcknowledgePurchaseResponse(BillingServiceStandIn.acknowledge(params.purchaseToken) ? OK_RESULT : notOwned());
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        if (!ready()) {
            listener.onConsumeResponse(NOT_CONNECTED, params.purchaseToken);
        } else {
            listener.onConsumeResponse(BillingServiceStandIn.consume(params.purchaseToken) ? OK_RESULT : notOwned(), params.purchaseToken);
        }
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token is owned.");
    }

    /** External offers are there only when the client was built with enableExternalOffer. */
    private BillingResult externalOffer() {
        if (!ready()) {
            return NOT_CONNECTED;
        }
        return externalOffer ? OK_RESULT
                : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "External offers are not enabled on this client.");
    }

    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
        listener.onExternalOfferAvailabilityResponse(externalOffer());
    }

    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
        BillingResult result = externalOffer();
        // The token here is a random UUID, not one issued by Google Play.
        listener.onExternalOfferReportingDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK
                ? new ExternalOfferReportingDetails(UUID.randomUUID().toString()) : null);
    }

    /** No person is here to continue past the dialog, so it reports USER_CANCELED once it closes. */
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) {
        BillingResult result = externalOffer();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            mainHandler.post(() -> listener.onExternalOfferInformationDialogResponse(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "The buyer closed the dialog.")));
        }
        return result;
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        if (!ready()) {
            listener.onBillingConfigResponse(NOT_CONNECTED, null);
        } else {
            // The country here is the default Locale's; the library reports the country of the
            // buyer's Google Play account.
            listener.onBillingConfigResponse(OK_RESULT, new BillingConfig(Locale.getDefault().getCountry()));
        }
    }

    /** The store owes the buyer nothing, so no message needs showing. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        if (!ready()) {
            return NOT_CONNECTED;
        }
        listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null));
        return OK_RESULT;
    }
}
