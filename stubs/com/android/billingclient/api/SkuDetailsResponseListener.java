// Stand-in for Play Billing's SkuDetailsResponseListener: receives the BillingClient stand-in's product list.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
