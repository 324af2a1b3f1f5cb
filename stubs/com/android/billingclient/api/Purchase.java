// Stand-in for Play Billing's Purchase: made only when a test has armed BillingClient.answerPaidForTest.
package com.android.billingclient.api;

public class Purchase {
    private final String sku;
    private final String orderId;

    Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }
}
