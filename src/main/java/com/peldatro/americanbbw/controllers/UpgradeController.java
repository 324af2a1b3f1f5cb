/*
 * Sells a membership through Google Play Billing and reports each purchase to the server.
 * onCreateView inflates the layout once and reuses it, and the first onAttach binds the views, a
 * row click that launches the billing flow, and a BillingClient with a purchase listener.
 * setUpBilling then connects and queries the single in-app product to fill the list. When
 * purchases arrive, a blocking alert is shown and each purchase is sent to the server. A reply of
 * exactly "true" turns on VIP status in tabMe.
 */
package com.peldatro.americanbbw.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bluelinelabs.conductor.Controller;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.OrderAdapter;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.tabs.tabMe;
import com.peldatro.americanbbw.templates.tOrder;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.AlertHelper;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exHeader;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeController extends Controller {

    private View rootView;
    private LinearLayout boxLayout;
    private exListView listView;
    private ProgressBar progressBar;
    /**
     * Set on the first attach so that listeners and the BillingClient are created once per
     * controller, even though onAttach runs on every attach.
     */
    private boolean initialized = false;
    private BillingClient billingClient;
    private OrderAdapter orderAdapter;

    public UpgradeController() {}

    public UpgradeController(Bundle args) {
        super(args);
    }

    /**
     * startConnection is asynchronous. Each failure path hides the progress bar and shows an
     * alert, and success chains into the product query.
     */
    private void setUpBilling(){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                progressBar.setVisibility(View.GONE);
                SnackbarHelper.showAlert(rootView,
                        "Failed to connect to the billing service of Google Play. " +
                                "Click the Next button to try again?");
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready.
                    List<String> skuStrings = new ArrayList<String>();
                    skuStrings.add("americanbbw.30days");

                    SkuDetailsParams.Builder params =
                            SkuDetailsParams.newBuilder();
                    // Queries the one product id as an in-app item rather than a subscription.
                    params.setSkusList(skuStrings).setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {

                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                    progressBar.setVisibility(View.GONE);

                                    // The list is filled only when the query succeeds and returns
                                    // a non-null list; otherwise an alert replaces it.
                                    if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {

                                        orderAdapter = new OrderAdapter(rootView.getContext(), skuDetailsList);
                                        listView.setAdapter(orderAdapter);
                                        orderAdapter.notifyDataSetChanged();

                                    } else {
                                        // Handle the error.
                                        SnackbarHelper.showAlert(rootView,"Failed to retrieve orders from the remote Google Play.");
                                    }
                                }
                            });

                } else {
                    // Handle other error codes
                    progressBar.setVisibility(View.GONE);
                    SnackbarHelper.showAlert(rootView, "Failed to set up the Google billing.");
                }
            }
        });
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);

        // rootView is cached by onCreateView, so the views found here stay valid on later
        // attaches.
        if (!initialized) {

            initialized = true;

            ((exHeader) rootView.findViewById(R.id.header)).setTitle("Upgrade Membership");
            progressBar = rootView.findViewById(R.id.progressBar);
            listView = rootView.findViewById(R.id.listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (view instanceof tOrder) {
                        tOrder tOrderObj = (tOrder) view;

                        BillingFlowParams flowParams =
                                BillingFlowParams.newBuilder()
                                        .setSkuDetails(tOrderObj.getSku())
                                        .build();

                        // The click handler reads billingClient when the click happens, so it
                        // relies on the client built further down in this same block.
                        billingClient.launchBillingFlow(getActivity(), flowParams);
                    }
                }
            });
            // The branch depends only on the purchases list being non-null and non-empty, not on
            // responseCode.
            billingClient = BillingClient.newBuilder(listView.getContext()).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

                    if (purchases != null && purchases != null && purchases.size() > 0) {
                        listView.setVisibility(View.GONE);

                        // The alert cannot be cancelled and stays until a report request's
                        // response or error calls AlertHelper.dismiss.
                        AlertHelper.show2(
                                listView.getContext(), R.drawable.ic_warning_red,
                                "Saving Order",
                                "Your payment to Google Play is successful. Please wait for the final processing.",
                                false);
                        // Report each purchase to the server for the final processing
                        for (Purchase purchase : purchases) {

                            // Sends the product id as "s" and the Play order id as "o", one
                            // request per purchase.
                            Map<String, String> map = new HashMap<>();
                            map.put("s", purchase.getSku());
                            map.put("o", purchase.getOrderId());

                            RequestHelper.addRequest(new ApiRequest(
                                    "apiin/du", map,
                                    new com.android.volley.Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {
                                            AlertHelper.dismiss();

                                            View parent;
                                            String message;
                                            // Only the exact body "true" grants VIP status; any
                                            // other reply shows the problem message.
                                            if ( s.equals("true")) {
                                                tabMe.getInstance().setVipStatus(true);

                                                parent = rootView;
                                                message = "Thanks for your patience! The final processing is done. " +
                                                        "You can check the setting in your profile page for more information.";

                                            } else {
                                                parent = rootView;
                                                message = "Thanks for your patience! We have problems finishing the final processing and will check this out ASAP.";
                                            }
                                            SnackbarHelper.showAlert(parent, message);
                                        }

                                    },
                                    new com.android.volley.Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            AlertHelper.dismiss();
                                            // Network errors are shown on the inner box layout
                                            // rather than rootView.
                                            RequestHelper.showVolleyError(boxLayout, error);
                                        }
                                    }));
                        }

                    } else {
                        // Handle any other error codes.
                        SnackbarHelper.showAlert(rootView, "Your payment is unsuccessful.");
                    }
                }
            }).build();

            // Runs after the client is built, because setUpBilling calls startConnection on it.
            setUpBilling();
        }
    }

    /**
     * Inflates only on the first call and then returns the same view. This keeps the views bound
     * in onAttach valid when Conductor asks for a view again.
     */
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.controller_order, container, false);
            boxLayout = rootView.findViewById(R.id.box);
        }

        return rootView;
    }

}
