/*
 * Connects a uni-app JavaScript layer to the Google Play Billing Library. Each exposed method
 * reads a JSON object and/or callbacks, calls the matching BillingClient API, and answers with a
 * JSON object whose "code" is either the billing response code or the module's own -1 or -100.
 * init must run first because it builds the one shared BillingClient and starts the connection;
 * querySku, pay, payAll, consume, acknowledge, queryPurchases, getBillingConfig, showInAppMessages
 * and reconnect use that client without checking it. querySku fills a product cache that pay and
 * payAll search by productId. After a flow launches, the pay callback waits in a field until the
 * purchases listener reports the outcome, and destroy clears the cache and ends the connection.
 */
package com.jallavel.snplugin.googlepay5;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class GooglePayModule extends UniDestroyableModule {

    /**
     * Stays null until the first init and is built only once; endConnection and destroy do not
     * reset it, so a later init reuses this client with its original builder options and listener.
     */
    private BillingClient billingClient;
    /**
     * Starts empty rather than null, so calling pay before any querySku reaches the "productId not
     * found" reply instead of failing on the lookup loop.
     */
    private List<ProductDetails> productDetailsList = new ArrayList<>();
    /**
     * Assigned only in querySku's OK branch, together with productDetailsList.
     */
    private QueryProductDetailsResult queryResult;
    /**
     * Overwritten by every init from the "autoReconnect" config key; read only when the service
     * disconnects, to decide whether to schedule reconnect.
     */
    private boolean isAutoReconnect;

    /**
     * Holds the callback from the most recent init. The state listener replies through
     * invokeAndKeepAlive, so this one callback can receive every later setup result and disconnect
     * notice, not just the first.
     */
    private UniJSCallback initCallback;
    /**
     * Set only after launchBillingFlow returns OK and cleared by the purchases listener, so each
     * launched flow reports at most once; a second pay that launches before the first finishes
     * replaces the waiting callback.
     */
    private UniJSCallback payCallback;

    /**
     * Registered on the client in init, so Play delivers the outcome of every launched flow here.
     * An OK code with a non-null list becomes a success payload; any other case forwards the
     * library's response code and debug message, for example the user-cancelled code when the
     * sheet is dismissed.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                handlePurchase(purchases);
            } else if (payCallback != null) {
                payCallback.invoke(new JSONObject() {{
                    put("code", billingResult.getResponseCode());
                    put("msg", billingResult.getDebugMessage());
                }});
            }
            // Cleared after both branches, so an update that arrives later without a new
            // successful pay finds no callback and is dropped rather than answering an old request
            // twice.
            payCallback = null;
        }

        // Replies with code OK, msg "success" and a "data" array holding one entry per purchase.
        // "data" is left out when the list is empty. Each entry has the same shape that
        // acknowledge later reads back from "original" and "signature".
        private void handlePurchase(List<Purchase> purchases) {
            if (payCallback != null) {
                payCallback.invoke(new JSONObject() {{
                    put("code", BillingClient.BillingResponseCode.OK);
                    put("msg", "success");
                    if (purchases != null && purchases.size() > 0) {
                        put("data", new JSONArray() {{
                            for (Purchase purchase : purchases) {
                                add(new JSONObject() {{
                                    put("originalJson", purchase.getOriginalJson());
                                    // Besides the raw string, the JSON is parsed into an object so
                                    // JS can read fields directly; acknowledge re-serializes this
                                    // object to rebuild the Purchase, so the key name must stay
                                    // "original".
                                    put("original", JSON.parseObject(purchase.getOriginalJson()));
                                    put("acknowledged", purchase.isAcknowledged());
                                    put("purchaseState", purchase.getPurchaseState());
                                    put("purchaseToken", purchase.getPurchaseToken());
                                    put("signature", purchase.getSignature());
                                    put("quantity", purchase.getQuantity());
                                }});
                            }
                        }});
                    }
                }});
            }
        }
    };

    /**
     * Bound to the main looper and used only to delay reconnect; the 500 ms delay keeps a
     * repeating disconnect from retrying in a tight loop.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Passed to every startConnection call from both init and reconnect, so all connection
     * outcomes arrive at whichever callback init stored last.
     */
    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        //初始化结果回调
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // Forwards the setup result as-is; a code of BillingResponseCode.OK (0) means the
            // client is ready for queries and purchases.
            initCallback.invokeAndKeepAlive(new JSONObject() {{
                put("code", billingResult.getResponseCode());
                put("msg", billingResult.getDebugMessage());

            }});
        }

        //失去连接(重连)
        @Override
        public void onBillingServiceDisconnected() {
            // Uses the module's own -1 code because a disconnect carries no BillingResult.
            initCallback.invokeAndKeepAlive(new JSONObject() {{
                put("code", -1);
                put("msg", "Service connection is disconnected, please reconnect.");
            }});

            // Reconnects through the same listener, so if the retry also disconnects, another
            // retry is scheduled; this repeats for as long as autoReconnect stays true.
            if (isAutoReconnect) {
                mHandler.postDelayed(() -> {
                    reconnect();
                }, 500);
            }
        }
    };


    /**
     * 初始化 BillingClient 在内部会根据配置是否重连
     *
     * @param config   连接配置
     * @param callback 返回当前连接结果
     */
    @UniJSMethod
    public void init(JSONObject config, final UniJSCallback callback) {
        // fastjson's getBooleanValue returns false for a missing key, so each option here,
        // including autoReconnect, is off unless the config sets it.
        isAutoReconnect = config.getBooleanValue("autoReconnect");
        BillingClient.Builder builder = BillingClient.newBuilder(mUniSDKInstance.getContext())
                .setListener(purchasesUpdatedListener);

        // Pending purchases are enabled for one-time products and prepaid plans, so a reported
        // purchase may not yet be PURCHASED; acknowledge rejects those states.
        builder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build());
        // The library's own reconnection and the module's autoReconnect are separate settings, and
        // both can be on together.
        if (config.getBooleanValue("enableAutoServiceReconnection")) {
            builder.enableAutoServiceReconnection();
        }
        if (config.getBooleanValue("enableExternalOffer")) {
            builder.enableExternalOffer();
        }
        if (config.getBooleanValue("enableAlternativeBillingOnly")) {
            builder.enableAlternativeBillingOnly();
        }

        // A repeat init skips building but still updates isAutoReconnect and initCallback and
        // starts the connection again on the existing client.
        if (billingClient == null) {
            billingClient = builder.build();
        }

        // Must be set before startConnection, because the state listener invokes initCallback and
        // would find it unset otherwise.
        initCallback = callback;
        //开始连接
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Has no callback of its own; its outcome reaches the callback saved by the last init, and it
     * requires init to have built the client.
     */
    @UniJSMethod
    public void reconnect() {
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Replies "not init" only when init was never called; after endConnection the client still
     * exists, so its current connection state is reported instead.
     */
    @UniJSMethod
    public void getConnectionState(final UniJSCallback callback) {
        if (billingClient != null) {
            callback.invoke(new JSONObject() {{
                put("code", BillingClient.BillingResponseCode.OK);
                put("state", billingClient.getConnectionState());
            }});
        } else {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    /**
     * Does nothing before init and leaves billingClient set, so a later init reuses the ended
     * client.
     */
    @UniJSMethod
    public void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Checks only the PRODUCT_DETAILS feature, and puts the debug message under "state" rather
     * than "msg".
     */
    @UniJSMethod
    public void isFeatureSupported(final UniJSCallback callback) {
        if (billingClient != null) {
            BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
            callback.invoke(new JSONObject() {{
                put("code", result.getResponseCode());
                put("state", result.getDebugMessage());
            }});
        } else {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    @UniJSMethod
    public void isExternalOfferAvailableAsync(final UniJSCallback callback) {
        // The reply comes from the library's asynchronous listener, not from this call.
        if (billingClient != null) {
            billingClient.isExternalOfferAvailableAsync(
                    billingResult -> callback.invoke(new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("state", billingResult.getDebugMessage());
                    }}));
        } else {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    @UniJSMethod
    public void createExternalOfferReportingDetailsAsync(final UniJSCallback callback) {
        // The outer reply always uses code OK once the library answers; the actual result code
        // sits in data.code, and externalTransactionToken is included only when that code is OK.
        if (billingClient != null) {
            billingClient.createExternalOfferReportingDetailsAsync(
                    (result, externalOfferReportingDetails) -> {
                        JSONObject json = new JSONObject();
                        json.put("code", result.getResponseCode());
                        json.put("state", result.getDebugMessage());
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            json.put("externalTransactionToken", externalOfferReportingDetails.getExternalTransactionToken());

                        callback.invoke(new JSONObject() {{
                            put("code", BillingClient.BillingResponseCode.OK);
                            put("data", json);
                        }});
                    });
        } else {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    @UniJSMethod
    public void showExternalOfferInformationDialog(final UniJSCallback callback, final UniJSCallback dialogCallback) {
        if (billingClient != null) {
            // The uni-app context is cast to Activity, which the dialog API needs; a non-Activity
            // context makes the cast throw.
            Activity context = (Activity) mUniSDKInstance.getContext();
            BillingResult result = billingClient.showExternalOfferInformationDialog(context,
                    billingResult -> dialogCallback.invoke(new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("state", billingResult.getDebugMessage());
                    }}));

            // callback receives the immediate result of asking to show the dialog. dialogCallback
            // receives the user's outcome once the dialog closes.
            callback.invoke(new JSONObject() {{
                put("code", result.getResponseCode());
                put("state", result.getDebugMessage());
            }});

        } else {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    /**
     * 获取商品信息
     *
     * @param data
     * @param callback
     */
    @UniJSMethod
    public void querySku(JSONObject data, final UniJSCallback callback) {
        // Reads product ids from either the "inapp" or the "subs" key, never both. For example,
        // {"inapp":["a","b"],"subs":["c"]} queries only a and b as in-app products and replies
        // with type "inapp".
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        String productType = "";
        if (data.containsKey(BillingClient.ProductType.INAPP)) {
            JSONArray skuList = data.getJSONArray(BillingClient.ProductType.INAPP);
            for (int i = 0; i < skuList.size(); i++) {
                String skuId = skuList.getString(i);
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(BillingClient.ProductType.INAPP).build());
            }
            productType = BillingClient.ProductType.INAPP;
        } else if (data.containsKey(BillingClient.ProductType.SUBS)) {
            JSONArray skuList = data.getJSONArray(BillingClient.ProductType.SUBS);
            for (int i = 0; i < skuList.size(); i++) {
                String skuId = skuList.getString(i);
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(BillingClient.ProductType.SUBS).build());
            }
            productType = BillingClient.ProductType.SUBS;
        }

        // An effectively final copy is required so the lambda below can capture the chosen type.
        String finalProductType = productType;
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetails) -> {
                    // Every reply carries code, type and msg, even on failure, so JS can tell
                    // which product type the answer belongs to.
                    callback.invoke(new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("type", finalProductType);
                        put("msg", billingResult.getDebugMessage());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The cached list is replaced only on a response code of OK. pay and
                            // payAll look products up only in this list, so a product is payable
                            // only after a successful querySku that included it. Querying the
                            // other type replaces the cache.
                            queryResult = productDetails;
                            productDetailsList = productDetails.getProductDetailsList();
                            // parseList converts each ProductDetails into a plain JSON object,
                            // which is what JS receives as "list".
                            put("list", parseList(productDetailsList));
                        }

                    }});
                }
        );
    }

    /**
     * 购买商品
     *
     * @param config
     * @param callback
     */
    @UniJSMethod
    public void pay(final JSONObject config, final UniJSCallback callback) {
        // pay checks productId, finds it in the cache, builds the flow parameters and launches the
        // flow. Validation errors use -100, a product not in the cache uses -1, and in either case
        // nothing is launched.
        Activity context = (Activity) mUniSDKInstance.getContext();

        String offerToken = config.getString("offerToken");
        String productId = config.getString("productId");
        JSONObject productReplacementParams = config.getJSONObject("replacementParams");

        if (TextUtils.isEmpty(productId)) {
            callback.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "params [productId] is required.");
            }});
            return;
        }

        // Linear search by exact productId; the first match in the cached order wins.
        ProductDetails productDetails = null;
        Iterator<ProductDetails> iterator = productDetailsList.iterator();
        while (iterator.hasNext()) {
            ProductDetails details = iterator.next();
            if (details.getProductId().equals(productId)) {
                productDetails = details;
                break;
            }
        }

        if (productDetails == null) {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "productId not found,please querySku.");
            }});
            return;
        }

        // Builder and launch errors, such as an offer token that does not match the product, are
        // caught and reported as -100 with the exception message.
        try {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            // Exactly one product per flow; offerToken and replacementParams are added only when
            // supplied.
            productDetailsParamsList.add(newFlowParams(offerToken, productDetails, newReplacementParams(productReplacementParams)));
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList);

            String externalTransactionId = config.getString("externalTransactionId");
            String oldPurchaseToken = config.getString("oldPurchaseToken");
            // A subscription update is built only when oldPurchaseToken is given. In that case
            // replacementMode becomes mandatory, and externalTransactionId is applied only within
            // this branch.
            if (!TextUtils.isEmpty(oldPurchaseToken)) {
                BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                subscriptionUpdateParamsBuilder.setOldPurchaseToken(oldPurchaseToken);

                if (!TextUtils.isEmpty(externalTransactionId))
                    subscriptionUpdateParamsBuilder.setOriginalExternalTransactionId(externalTransactionId);
                if (!config.containsKey("replacementMode")) {
                    callback.invoke(new JSONObject() {{
                        put("code", -100);
                        put("msg", "params [replacementMode] is required.");
                    }});
                    return;
                }

                // The mode is read as an int and handed to the library unchecked, so JS must pass
                // one of the library's replacement-mode values.
                subscriptionUpdateParamsBuilder.setSubscriptionReplacementMode(config.getIntValue("replacementMode"));
                builder.setSubscriptionUpdateParams(subscriptionUpdateParamsBuilder.build());
            }

            String accountId = config.getString("accountId");
            String profileId = config.getString("profileId");
            if (!TextUtils.isEmpty(accountId)) builder.setObfuscatedAccountId(accountId);
            if (!TextUtils.isEmpty(profileId)) builder.setObfuscatedProfileId(profileId);
            // containsKey is checked so that an explicit false is still passed on, while a missing
            // key leaves the library default.
            if (config.containsKey("isOfferPersonalized"))
                builder.setIsOfferPersonalized(config.getBooleanValue("isOfferPersonalized"));

            BillingResult result = billingClient.launchBillingFlow(context, builder.build());
            // OK only means the purchase sheet opened; the purchase outcome arrives later through
            // purchasesUpdatedListener, which answers payCallback.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                //打开谷歌支付成功
                payCallback = callback;
            } else {
                callback.invoke(new JSONObject() {{
                    put("code", result.getResponseCode());
                    put("msg", result.getDebugMessage());
                }});
            }
        } catch (Exception e) {
            // Any failure is reported to JS, so the callback is answered on every path that does
            // not launch a flow.
            e.printStackTrace();
            callback.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", e.getMessage());
            }});
        }

    }

    /**
     * Repeats pay step for step: one product looked up in the cache, the same optional
     * subscription update, and the same routing of the final result through payCallback.
     */
    @UniJSMethod
    public void payAll(final JSONObject config, final UniJSCallback callback) {
        Activity context = (Activity) mUniSDKInstance.getContext();

        String offerToken = config.getString("offerToken");
        String productId = config.getString("productId");
        JSONObject productReplacementParams = config.getJSONObject("replacementParams");

        if (TextUtils.isEmpty(productId)) {
            callback.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "params [productId] is required.");
            }});
            return;
        }

        // As in pay, a product can only be bought after a successful querySku that returned it.
        ProductDetails productDetails = null;
        Iterator<ProductDetails> iterator = productDetailsList.iterator();
        while (iterator.hasNext()) {
            ProductDetails details = iterator.next();
            if (details.getProductId().equals(productId)) {
                productDetails = details;
                break;
            }
        }

        if (productDetails == null) {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "productId not found,please querySku.");
            }});
            return;
        }

        try {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(newFlowParams(offerToken, productDetails, newReplacementParams(productReplacementParams)));
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList);

            String externalTransactionId = config.getString("externalTransactionId");
            String oldPurchaseToken = config.getString("oldPurchaseToken");
            // The same rule as pay: an oldPurchaseToken makes replacementMode mandatory, and
            // without it the flow is not launched.
            if (!TextUtils.isEmpty(oldPurchaseToken)) {
                BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                subscriptionUpdateParamsBuilder.setOldPurchaseToken(oldPurchaseToken);

                if (!TextUtils.isEmpty(externalTransactionId))
                    subscriptionUpdateParamsBuilder.setOriginalExternalTransactionId(externalTransactionId);
                if (!config.containsKey("replacementMode")) {
                    callback.invoke(new JSONObject() {{
                        put("code", -100);
                        put("msg", "params [replacementMode] is required.");
                    }});
                    return;
                }

                subscriptionUpdateParamsBuilder.setSubscriptionReplacementMode(config.getIntValue("replacementMode"));
                builder.setSubscriptionUpdateParams(subscriptionUpdateParamsBuilder.build());
            }

            String accountId = config.getString("accountId");
            String profileId = config.getString("profileId");
            if (!TextUtils.isEmpty(accountId)) builder.setObfuscatedAccountId(accountId);
            if (!TextUtils.isEmpty(profileId)) builder.setObfuscatedProfileId(profileId);
            if (config.containsKey("isOfferPersonalized"))
                builder.setIsOfferPersonalized(config.getBooleanValue("isOfferPersonalized"));

            BillingResult result = billingClient.launchBillingFlow(context, builder.build());
            // On OK the reply waits for purchasesUpdatedListener; otherwise the launch error is
            // answered at once.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                //打开谷歌支付成功
                payCallback = callback;
            } else {
                callback.invoke(new JSONObject() {{
                    put("code", result.getResponseCode());
                    put("msg", result.getDebugMessage());
                }});
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", e.getMessage());
            }});
        }

    }


    /**
     * Returns null when the config has no "replacementParams" object, and newFlowParams then skips
     * the setting. Only the keys present are applied; for example, {"oldProductId":"a"} sets the
     * old product id and leaves the replacement mode unset.
     */
    private BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams newReplacementParams(JSONObject config) {
        if (config == null)
            return null;

        BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.Builder builder = BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder();
        if (config.containsKey("oldProductId"))
            builder.setOldProductId(config.getString("oldProductId"));
        if (config.containsKey("replacementMode"))
            builder.setReplacementMode(config.getIntValue("replacementMode"));

        return builder.build();
    }


    /**
     * Both callers pass a product found in the cache, so productDetails is set in practice. An
     * empty offerToken is left unset, which suits products without offers.
     */
    private BillingFlowParams.ProductDetailsParams newFlowParams(String offerToken, ProductDetails productDetails, BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams replaceParams) {
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
        if (productDetails != null)
            builder.setProductDetails(productDetails);

        if (!TextUtils.isEmpty(offerToken))
            builder.setOfferToken(offerToken);

        if (replaceParams != null)
            builder.setSubscriptionProductReplacementParams(replaceParams);

        return builder.build();
    }

    /**
     * 消耗商品
     *
     * @param data
     * @param callback
     */
    @UniJSMethod
    public void consume(JSONObject data, final UniJSCallback callback) {
        // The reply carries only the code and message; the token the library returns is not passed
        // back to JS.
        String purchaseToken = data.getString("purchaseToken");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.consumeAsync(consumeParams,
                (billingResult, outToken) -> {
                    callback.invoke(new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("msg", billingResult.getDebugMessage());
                    }});
                });
    }

    /**
     * 确认(订阅)
     *
     * @param data
     * @param callback
     */
    @UniJSMethod
    public void acknowledge(JSONObject data, final UniJSCallback callback) {
        // Rebuilds a Purchase from the "original" object and "signature" of an entry shaped like
        // those from the purchase listener or queryPurchases. The Purchase constructor throws
        // JSONException on malformed JSON, which becomes a -100 "json error".
        try {
            String json = data.getJSONObject("original").toJSONString();
            String sign = data.getString("signature");
            Purchase purchase = new Purchase(json, sign);

            // PurchaseState.PURCHASED is 1, as the message says; a pending purchase (state 2) gets
            // "[purchaseState] is 2, not 1." and is not acknowledged.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // For a purchase already acknowledged, no request is sent and the callback is not
                // invoked.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            callback.invoke(new JSONObject() {{
                                put("code", billingResult.getResponseCode());
                                put("msg", billingResult.getDebugMessage());
                            }});
                        }
                    };

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                }
            } else {
                callback.invoke(new JSONObject() {{
                    put("code", -1);
                    put("msg", "[purchaseState] is " + purchase.getPurchaseState() + ", not 1.");
                }});
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "json error");
            }});
        }
    }

    /**
     * 查询已购买的商品
     *
     * @param data
     * @param callback
     */
    @UniJSMethod
    public void queryPurchases(JSONObject data, final UniJSCallback callback) {
        // Both filters are optional and applied only when their keys are present; "skuType" takes
        // the library's product type strings such as "inapp" or "subs".
        QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
        if (data.containsKey("skuType"))
            params.setProductType(data.getString("skuType"));
        if (data.containsKey("includeSuspendedSubscriptions"))
            params.includeSuspendedSubscriptions(data.getBooleanValue("includeSuspendedSubscriptions"));

        billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // The outer code is 0 whenever a BillingResult exists, even when the query failed;
                // the library's code sits in billingResult.code. "purchasesList" is left out when
                // there are no purchases.
                JSONObject result = new JSONObject();
                if (billingResult != null) {
                    result.put("code", 0);
                    result.put("billingResult", new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("msg", billingResult.getDebugMessage());
                    }});
                    if (list != null && !list.isEmpty()) {
                        result.put("purchasesList", new JSONArray() {{
                            for (Purchase purchase : list) {
                                add(new JSONObject() {{
                                    put("originalJson", purchase.getOriginalJson());
                                    put("original", JSON.parseObject(purchase.getOriginalJson()));
                                    put("acknowledged", purchase.isAcknowledged());
                                    put("purchaseState", purchase.getPurchaseState());
                                    put("purchaseToken", purchase.getPurchaseToken());
                                    put("signature", purchase.getSignature());
                                    put("quantity", purchase.getQuantity());
                                    // Unlike the purchase listener's entries, these also report
                                    // whether a subscription is suspended.
                                    put("suspended", purchase.isSuspended());
                                }});
                            }
                        }});
                    }
                } else {
                    result.put("code", -1);
                    result.put("msg", "暂无交易");
                }
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        });
    }

    @UniJSMethod
    public void getBillingConfig(final UniJSCallback callback) {
        // The reply always has the response code; countryCode is added only on OK with a non-null
        // config.
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(params,
                (billingResult, billingConfig) -> {
                    JSONObject result = new JSONObject();
                    result.put("code", billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (billingConfig != null) {
                            result.put("countryCode", billingConfig.getCountryCode());
                        }
                    }
                    if (callback != null) {
                        callback.invoke(result);
                    }
                });
    }

    @UniJSMethod
    public void showInAppMessages(JSONObject data, final UniJSCallback callback) {
        // Defaults to the TRANSACTIONAL category; a "categoryId" in data replaces it and is used
        // as the only category shown.
        int categoryId = InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL;
        if (data.containsKey("categoryId")) {
            categoryId = data.getIntValue("categoryId");
        }
        InAppMessageParams inAppMessageParams =
                InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(categoryId)
                        .build();

        Activity context = (Activity) mUniSDKInstance.getContext();
        billingClient.showInAppMessages(context, inAppMessageParams,
                inAppMessageResult -> {
                    JSONObject result = new JSONObject();
                    result.put("code", inAppMessageResult.getResponseCode());
                    // A purchaseToken appears in the result only when the library supplies a
                    // non-empty one.
                    if (!TextUtils.isEmpty(inAppMessageResult.getPurchaseToken())) {
                        result.put("purchaseToken", inAppMessageResult.getPurchaseToken());
                    }
                    if (callback != null) {
                        callback.invoke(result);
                    }
                });
    }

    /**
     * 将List对象转换成JSONArray类型
     *
     * @param list
     * @return
     */
    private JSONArray parseList(List<ProductDetails> list) {
        // Each ProductDetails is serialized through fastjson's getter-based bean serialization and
        // parsed back, so JS receives plain objects that carry whatever fields those getters
        // expose.
        return new JSONArray() {{
            for (ProductDetails details : list) {
                add(JSON.parseObject(JSON.toJSONString(details)));
            }
        }};
    }

    @Override
    public void destroy() {
        // Clears the cache first, so pay fails with "not found" until a new querySku, then ends
        // the connection; billingClient and initCallback stay set.
        productDetailsList.clear();
        endConnection();

    }
}
