/*
 * Shows the user's membership status and past orders. On its first attach it sends two independent
 * requests. The first reads a true/false reply, sets the status text, shows or hides the upgrade
 * button and sets the shared exApplication.adsReady flag. The second returns a JSON array of
 * orders that fills the list adapter. The view is inflated once and kept, and loaded makes the
 * setup and requests run once per instance.
 */
package com.peldatro.americanbbw.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.SubAdapter;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.objects.oSubSimp;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.exHeader;
import com.peldatro.americanbbw.widgets.exListView;
import com.peldatro.americanbbw.widgets.exTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembershipController extends Controller {
    private View rootView;
    /**
     * Set before the requests go out and never reset. Re-attaching never sends them again, so the
     * data is not refreshed while this instance lives.
     */
    private boolean loaded = false;
    private exListView listView;
    private exTextView upgradeButton, statusText;
    private SubAdapter adapter;
    private ArrayList<oSubSimp> subscriptions;

    public MembershipController() {
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);
    }

    /**
     * Unlike the no-argument constructor, this one leaves the retain view mode at its default.
     */
    public MembershipController(Bundle args) {
        super(args);
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);

        // Uses rootView, so it depends on onCreateView having run before the first attach.
        if(!loaded) {
            loaded = true;

            exHeader header = rootView.findViewById(R.id.header);
            header.setTitle("Membership");

            upgradeButton = rootView.findViewById(R.id.btn_upgrade);
            statusText = rootView.findViewById(R.id.txt_status);

            statusText.startLoadingAnimation();
            RequestHelper.addRequest(new ApiRequest("apiin/dw", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    statusText.stopLoadingAnimation();

                    // The reply is lowercased first, so "True" and "TRUE" both mean upgraded.
                    // Anything else, including an empty reply, shows Guest.
                    if (response.toLowerCase().equals("true")) {
                        statusText.setText("Upgraded");
                        upgradeButton.setVisibility(View.GONE);
                        // TabsController reads this flag and hides its ad banner when it is true.
                        exApplication.adsReady = true;
                    } else {
                        statusText.setText("Guest");
                        upgradeButton.setVisibility(View.VISIBLE);
                        exApplication.adsReady = false;
                        upgradeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clears the stack down to the root before pushing, so the upgrade
                                // screen sits directly above the root and back leads there.
                                getRouter().popToRoot();
                                getRouter().pushController(
                                        RouterTransaction.with(new UpgradeController())
                                                .pushChangeHandler(new HorizontalChangeHandler())
                                                .popChangeHandler(new HorizontalChangeHandler()));
                            }
                        });
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the loading text is cleared and the upgrade button hidden, so no
                    // status is claimed.
                    statusText.stopLoadingAnimation();
                    statusText.setText("");
                    upgradeButton.setVisibility(View.GONE);
                    RequestHelper.showVolleyError(rootView, error);
                }
            }));

            // List and adapter are created before the request is sent. The response adds rows to
            // this same list, which the adapter holds, and then notifies it.
            subscriptions = new ArrayList<oSubSimp>();
            adapter = new SubAdapter(this.rootView.getContext(), subscriptions);
            listView = rootView.findViewById(R.id.listView);
            listView.setAdapter(adapter);

            RequestHelper.addRequest(new ApiRequest("apiin/dv", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Each element needs string fields SKU, OID, ODT and EDT, in that order
                        // for oSubSimp. An array of two such objects gives two rows.
                        JSONArray orders = new JSONArray(response);

                        for (int i = 0; i < orders.length(); i++) {
                            JSONObject order = orders.getJSONObject(i);
                            oSubSimp subS = new oSubSimp(order.getString("SKU"),
                                    order.getString("OID"),
                                    order.getString("ODT"),
                                    order.getString("EDT"));

                            subscriptions.add(subS);
                        }

                        adapter.notifyDataSetChanged();

                    } catch (JSONException ex) {
                        //Do nothing
                    }


                    // An empty array, or a failure on the first element, shows the no-orders
                    // footer. A network error does not reach this check.
                    if(subscriptions.size() == 0) {
                        listView.setFooterLayout(R.layout.partial_no_order);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RequestHelper.showVolleyError(rootView, error);
                }
            }));
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.controller_membership, container, false);
        }

        return rootView;
    }
}
