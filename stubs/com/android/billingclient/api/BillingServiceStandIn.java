// Stand-in for Google Play's billing service, the store that the billing client talks to on a device (see README).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Sells the products of a catalog, the store's product setup: a JSON array in the file that the
 * system property billing.catalog names, each entry {"productId", "type" (inapp or subs),
 * "title", "description", "price", and for a subscription "offerTokens": [...]}. No file is an
 * empty catalog. The buyer closes every purchase sheet unpaid unless a test calls payNextFlow.
 */
public final class BillingServiceStandIn {
    static final Set<BillingClient> connected = new LinkedHashSet<>();
    /** The purchase book: the fields of each owned purchase, by purchase token. */
    private static final Map<String, Map<String, Object>> book = new LinkedHashMap<>();
    private static boolean nextFlowPaid;

    private BillingServiceStandIn() {
    }

    /** A test's own call: the buyer pays in the next billing flow. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    /** A test's own call: the service dies, and each connected client is told. */
    public static void dropConnections() {
        for (BillingClient client : new ArrayList<>(connected)) {
            connected.remove(client);
            client.serviceDied();
        }
    }

    static boolean takePaidFlow() {
        boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        return paid;
    }

    /** The catalog as its file holds it now; no file is an empty catalog. */
    static JSONArray catalog() {
        String path = System.getProperty("billing.catalog");
        if (path == null || !new File(path).isFile()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable billing catalog " + path, e);
        }
    }

    /** The catalog entry with this id and type, or null. */
    static JSONObject find(JSONArray catalog, String productId, String productType) {
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject entry = catalog.optJSONObject(i);
            if (entry.optString("productId").equals(productId) && entry.optString("type").equals(productType)) {
                return entry;
            }
        }
        return null;
    }

    /** Books a paid purchase of these products, not acknowledged yet. */
    static Purchase buy(List<String> productIds, String productType) {
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        purchase.put("products", new JSONArray(productIds));
        purchase.put("productType", productType);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", Purchase.PurchaseState.PURCHASED);
        // Play can sell a quantity above one in a purchase; this store never does.
        purchase.put("quantity", 1);
        // Play refunds a purchase left unacknowledged for three days; this book keeps it until it
        // is consumed.
        purchase.put("acknowledged", false);
        book.put((String) purchase.get("purchaseToken"), purchase);
        return toPurchase(purchase);
    }

    static List<Purchase> owned(String productType) {
        List<Purchase> owned = new ArrayList<>();
        for (Map<String, Object> purchase : book.values()) {
            if (purchase.get("productType").equals(productType)) {
                owned.add(toPurchase(purchase));
            }
        }
        return owned;
    }

    static boolean acknowledge(String purchaseToken) {
        Map<String, Object> purchase = book.get(purchaseToken);
        if (purchase != null) {
            purchase.put("acknowledged", true);
        }
        return purchase != null;
    }

    static boolean consume(String purchaseToken) {
        return book.remove(purchaseToken) != null;
    }

    /** The store holds no signing key, so its purchases carry an empty signature. */
    private static Purchase toPurchase(Map<String, Object> purchase) {
        try {
            return new Purchase(new JSONObject(purchase).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
