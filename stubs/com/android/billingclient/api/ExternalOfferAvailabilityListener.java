// Stand-in for the Google Play Billing client library, which needs Google Play's billing service on a device (see README).
package com.android.billingclient.api;

public interface ExternalOfferAvailabilityListener {
    void onExternalOfferAvailabilityResponse(BillingResult billingResult);
}
