// Stand-in for Play Billing's BillingClientStateListener: told by the BillingClient stand-in when its connection is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
