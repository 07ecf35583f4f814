/*
 * Drives GooglePayModule's JS methods under Robolectric against BillingClient and
 * BillingServiceStandIn, with the catalog read from the file named by the billing.catalog
 * property. Each method answers into an Answers callback, and the tests check the last JSON
 * answer. Codes follow BillingClient's response codes (0 OK, -1 disconnected, -2 not supported, 1
 * cancelled, 5 developer error, 8 not owned), with -100 where the module refuses its parameters.
 * Purchase-sheet and dialog outcomes are posted to the main looper, so a test runs idle() before
 * reading them.
 */
package com.jallavel.snplugin.googlepay5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingServiceStandIn;

import example.Answers;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePayModuleTest {
    private final GooglePayModule module = new GooglePayModule();
    /**
     * The init callback is kept as a field because it stays alive: later connection events, such
     * as a reconnect's setup result or a dropped service's -1, arrive on it too.
     */
    private final Answers init = new Answers();

    @Before
    public void setUp() {
        // Set before any call reads the catalog; the path is relative to the working directory.
        System.setProperty("billing.catalog", "examples/catalog.json");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    private void init(String options) {
        module.init(JSON.parseObject(options), init);
    }

    /**
     * A fresh callback keeps other answers out of the way; the number is a ConnectionState value:
     * 0 disconnected, 2 connected, 3 closed.
     */
    private int state() {
        Answers answers = new Answers();
        module.getConnectionState(answers);
        return answers.last().getIntValue("state");
    }

    /**
     * The main looper is paused, so posted tasks run only here; idle(0) runs what is already due,
     * and a larger value moves the clock on to reach delayed tasks.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private JSONObject querySku(String data) {
        Answers answers = new Answers();
        module.querySku(JSON.parseObject(data), answers);
        return answers.last();
    }

    private Answers pay(String config) {
        Answers answers = new Answers();
        module.pay(JSON.parseObject(config), answers);
        return answers;
    }

    @Test
    public void connectionIsStartedReportedEndedAndStartedAgain() {
        Answers before = new Answers();
        module.getConnectionState(before);
        // Before init the module answers code -1 instead of a state.
        assertEquals(-1, before.last().getIntValue("code"));

        init("{}");
        assertEquals(0, init.last().getIntValue("code"));
        assertEquals(2, state());

        module.destroy();
        assertEquals(3, state());

        module.reconnect();
        // reconnect reports on the init callback, whose count goes from 1 to 2.
        assertEquals(2, init.all.size());
        assertEquals(0, init.last().getIntValue("code"));
        assertEquals(2, state());
    }

    @Test
    public void autoReconnectReconnects500msAfterADisconnect() {
        init("{\"autoReconnect\": true}");
        BillingServiceStandIn.dropConnections();
        // The drop reaches the init callback at once as -1 and leaves the state at 0.
        assertEquals(-1, init.last().getIntValue("code"));
        assertEquals(0, state());

        // Reconnection waits 500ms. After 499ms the state is still 0, and one more millisecond
        // runs it, giving a second OK on init and state 2.
        idle(499);
        assertEquals(0, state());
        idle(1);
        assertEquals(0, init.last().getIntValue("code"));
        assertEquals(2, state());
    }

    @Test
    public void withoutAutoReconnectADisconnectStaysAndCallsAnswerDisconnected() {
        init("{}");
        BillingServiceStandIn.dropConnections();
        idle(1000);
        // Only the setup OK and the disconnect -1 arrive; nothing reconnects within a second.
        assertEquals(2, init.all.size());
        assertEquals(0, state());
        // A call on the dropped client answers -1 rather than waiting for a connection.
        assertEquals(-1, querySku("{\"inapp\": [\"coins_100\"]}").getIntValue("code"));
    }

    @Test
    public void autoServiceReconnectionServesACallAfterADisconnect() {
        init("{\"enableAutoServiceReconnection\": true}");
        BillingServiceStandIn.dropConnections();
        // The client reconnects itself inside the call, so querySku succeeds even though init
        // never ran again.
        assertEquals(0, querySku("{\"inapp\": [\"coins_100\"]}").getIntValue("code"));
    }

    @Test
    public void isFeatureSupportedAsksForProductDetails() {
        Answers answers = new Answers();
        module.isFeatureSupported(answers);
        // Before init the answer is -1; after it, the same call answers 0.
        assertEquals(-1, answers.last().getIntValue("code"));

        init("{}");
        module.isFeatureSupported(answers);
        assertEquals(0, answers.last().getIntValue("code"));
    }

    @Test
    public void externalOffersWorkWhenEnabled() {
        init("{\"enableExternalOffer\": true}");
        Answers available = new Answers();
        module.isExternalOfferAvailableAsync(available);
        assertEquals(0, available.last().getIntValue("code"));

        Answers details = new Answers();
        module.createExternalOfferReportingDetailsAsync(details);
        JSONObject data = details.last().getJSONObject("data");
        assertEquals(0, data.getIntValue("code"));
        // The token is random, so only its presence is checked.
        assertFalse(data.getString("externalTransactionToken").isEmpty());

        Answers shown = new Answers();
        Answers closed = new Answers();
        module.showExternalOfferInformationDialog(shown, closed);
        assertEquals(0, shown.last().getIntValue("code"));
        // The dialog call answers OK at once, but its close is posted: closed stays empty until
        // idle(0) delivers code 1, USER_CANCELED.
        assertTrue(closed.all.isEmpty());
        idle(0);
        assertEquals(1, closed.last().getIntValue("code"));
    }

    @Test
    public void externalOffersAreUnavailableWhenNotEnabled() {
        init("{}");
        Answers available = new Answers();
        module.isExternalOfferAvailableAsync(available);
        // Without enableExternalOffer, availability answers -2, FEATURE_NOT_SUPPORTED.
        assertEquals(-2, available.last().getIntValue("code"));

        Answers details = new Answers();
        module.createExternalOfferReportingDetailsAsync(details);
        // The outer answer is 0 even here; the refusal (-2) and the missing token sit inside data.
        assertEquals(0, details.last().getIntValue("code"));
        assertEquals(-2, details.last().getJSONObject("data").getIntValue("code"));
        assertNull(details.last().getJSONObject("data").get("externalTransactionToken"));
    }

    @Test
    public void querySkuListsTheCatalogProductsAsked() {
        init("{}");
        // Of the three ids asked as inapp, only coins_100 is an inapp catalog product. premium is
        // found only as subs and unknown not at all, so the list has one entry.
        JSONObject inapp = querySku("{\"inapp\": [\"coins_100\", \"premium\", \"unknown\"]}");
        assertEquals(0, inapp.getIntValue("code"));
        assertEquals("inapp", inapp.getString("type"));
        assertEquals(1, inapp.getJSONArray("list").size());
        JSONObject coins = inapp.getJSONArray("list").getJSONObject(0);
        assertEquals("coins_100", coins.getString("productId"));
        assertEquals("$0.99", coins.getJSONObject("oneTimePurchaseOfferDetails").getString("formattedPrice"));

        JSONObject subs = querySku("{\"subs\": [\"premium\"]}");
        assertEquals("subs", subs.getString("type"));
        // A subs answer carries the offer tokens that pay needs for a subscription.
        assertEquals("premium-monthly", subs.getJSONArray("list").getJSONObject(0)
                .getJSONArray("subscriptionOfferDetails").getJSONObject(0).getString("offerToken"));
    }

    @Test
    public void payChecksItsParametersBeforeAnyFlow() {
        init("{}");
        // With no productId the answer is -100; a productId whose details querySku has not yet
        // loaded answers -1.
        assertEquals(-100, pay("{}").last().getIntValue("code"));
        assertEquals(-1, pay("{\"productId\": \"premium\"}").last().getIntValue("code"));

        querySku("{\"subs\": [\"premium\"]}");
        // Even with premium's details loaded, adding oldPurchaseToken makes the module answer -100
        // before any flow starts.
        assertEquals(-100, pay("{\"productId\": \"premium\", \"offerToken\": \"premium-monthly\", \"oldPurchaseToken\": \"t\"}")
                .last().getIntValue("code"));
        // An offer token that premium lacks reaches launchBillingFlow and fails its offer check
        // with 5, DEVELOPER_ERROR.
        assertEquals(5, pay("{\"productId\": \"premium\", \"offerToken\": \"other\"}").last().getIntValue("code"));
    }

    @Test
    public void anUnpaidFlowAnswersThePayCallbackOnceThroughTheListener() {
        init("{}");
        querySku("{\"inapp\": [\"coins_100\"]}");
        Answers first = pay("{\"productId\": \"coins_100\"}");
        // The sheet's outcome is posted, so nothing has answered when pay returns.
        assertTrue(first.all.isEmpty());
        idle(0);
        assertEquals(1, first.all.size());
        // Without payNextFlow the flow ends as code 1, USER_CANCELED, and the callback gets
        // exactly one answer.
        assertEquals(1, first.last().getIntValue("code"));

        Answers second = new Answers();
        module.payAll(JSON.parseObject("{\"productId\": \"coins_100\"}"), second);
        idle(0);
        // The second flow's outcome goes only to the second callback; the first keeps its single
        // answer.
        assertEquals(1, first.all.size());
        assertEquals(1, second.last().getIntValue("code"));
    }

    @Test
    public void aPaidPurchaseIsQueriedAcknowledgedAndConsumed() {
        init("{}");
        querySku("{\"inapp\": [\"coins_100\"]}");
        // Makes the next purchase sheet end in a paid purchase instead of a cancel.
        BillingServiceStandIn.payNextFlow();
        Answers paid = pay("{\"productId\": \"coins_100\"}");
        idle(0);
        assertEquals(0, paid.last().getIntValue("code"));
        JSONObject purchase = paid.last().getJSONArray("data").getJSONObject(0);
        // 1 is PurchaseState.PURCHASED; a new purchase starts unacknowledged.
        assertEquals(1, purchase.getIntValue("purchaseState"));
        assertFalse(purchase.getBooleanValue("acknowledged"));

        Answers answers = new Answers();
        module.acknowledge(purchase, answers);
        assertEquals(0, answers.last().getIntValue("code"));
        module.queryPurchases(JSON.parseObject("{\"skuType\": \"inapp\"}"), answers);
        JSONObject owned = answers.last().getJSONArray("purchasesList").getJSONObject(0);
        assertEquals(purchase.getString("purchaseToken"), owned.getString("purchaseToken"));
        assertTrue(owned.getBooleanValue("acknowledged"));

        module.consume(purchase, answers);
        assertEquals(0, answers.last().getIntValue("code"));
        module.queryPurchases(JSON.parseObject("{\"skuType\": \"inapp\"}"), answers);
        // Consuming removes the purchase, so the query answer has no purchasesList at all.
        assertNull(answers.last().get("purchasesList"));
        module.consume(purchase, answers);
        // The token is no longer owned, so a second consume answers 8, ITEM_NOT_OWNED.
        assertEquals(8, answers.last().getIntValue("code"));
    }

    @Test
    public void acknowledgeRefusesAPurchaseThatIsNotPurchased() {
        init("{}");
        Answers answers = new Answers();
        // State and token sit under original here; state 2 is PENDING, and acknowledge answers -1
        // for it.
        module.acknowledge(JSON.parseObject("{\"original\": {\"purchaseState\": 2, \"purchaseToken\": \"t\"}, \"signature\": \"\"}"), answers);
        assertEquals(-1, answers.last().getIntValue("code"));
    }

    @Test
    public void getBillingConfigAnswersTheCountryCode() {
        init("{}");
        Answers answers = new Answers();
        module.getBillingConfig(answers);
        assertEquals(0, answers.last().getIntValue("code"));
        assertEquals(Locale.getDefault().getCountry(), answers.last().getString("countryCode"));
    }

    @Test
    public void showInAppMessagesHasNothingToShow() {
        init("{}");
        Answers answers = new Answers();
        module.showInAppMessages(JSON.parseObject("{}"), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        // Nothing needs showing, so the answer is 0 with no purchaseToken.
        assertNull(answers.last().get("purchaseToken"));
    }
}
