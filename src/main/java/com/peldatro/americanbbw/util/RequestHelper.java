/*
 * Central point for Volley traffic. It holds one lazily created request queue on the application
 * context, offers a fire-and-forget POST through ApiRequest, and shows a snackbar alert when a
 * request fails while the device has no connection.
 */
package com.peldatro.americanbbw.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.widgets.SnackbarHelper;

import java.util.Map;

public class RequestHelper {

	private static RequestQueue requestQueue;


	public static void showVolleyError(View rootView, VolleyError error) {
		// Delegates using the black alert snackbar layout; the VolleyError itself is not
		// inspected.
		if (rootView instanceof ViewGroup) {
			showConnectionError(rootView, error,
					R.layout.snackbar_alert_black);
		}
	}

	public static void showConnectionError(View rootView, VolleyError error,
										   int snackbarLayoutId) {

		if (rootView instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) rootView;

			ConnectivityManager cm = (ConnectivityManager) vg.getContext().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			// Only the no-connection case is reported; with an active, connected network nothing
			// is shown, whatever the error was.
			if (ni == null || !ni.isConnected()) {
				String message = "No Internet connection detected on your mobile device. Please " +
						"turn on your WIFI or cellular data connection.";

				SnackbarHelper.showAlert(vg, message);
			}
		}


	}

	public static void addRequest(Request<?> request) {
		// Created on first use and reused afterwards, so every request shares one queue.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(exApplication.appContext);
		}
		requestQueue.add(request);
	}

	// Fire-and-forget POST; response and error are ignored
	public static void postRequest(final Map<String, String> params, String path) {
		addRequest(new ApiRequest(path, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}));
	}


}
