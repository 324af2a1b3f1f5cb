// Stand-in for Play Billing's BillingClient: no store is called; every purchase flow answers unpaid (USER_CANCELED) unless a test has called answerPaidForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static String paidOrderId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real builder needs it to bind the Google Play billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the next launchBillingFlow answers OK with one Purchase of that order id. */
    public static synchronized void answerPaidForTest(String orderId) {
        paidOrderId = orderId;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup always reports OK on the main looper, and onBillingServiceDisconnected is never
        // called, whereas the real client's setup can fail or drop.
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            // Every product gets the same fixed price here, and the type is ignored.
            details.add(new SkuDetails(sku, "$9.99", "Test product " + sku + " (no store is connected)"));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null) return BillingResponse.DEVELOPER_ERROR;
        final String orderId;
        synchronized (BillingClient.class) {
            orderId = paidOrderId;
            paidOrderId = null;
        }
        final String sku = params.skuDetails.getSku();
        handler.post(() -> {
            if (orderId == null) listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            else listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(sku, orderId)));
        });
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
