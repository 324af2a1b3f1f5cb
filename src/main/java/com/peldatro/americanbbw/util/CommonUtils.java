/*
 * Static helpers shared across the app: a notification sound chosen in preferences, soft-keyboard
 * control, string and date formatting, detection of repeated messages, a single reusable toast and
 * a cache of asset fonts. State lives in static fields, so the recent-message list, the current
 * toast and the font cache are shared by every caller in the process.
 */
package com.peldatro.americanbbw.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.peldatro.americanbbw.exApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonUtils {

	private static List<String> recentMessages = new ArrayList<String>();
	private static Toast toast;

	private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/**
	 * Plays nothing when the pref_notification_sound preference is empty or
	 * GeoOptions.getSoundResource returns 0. Otherwise each call creates a new MediaPlayer, which
	 * releases itself when playback completes.
	 */
	public static void playNotificationSound() {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(exApplication.appContext);
		String notifKey = pref.getString("pref_notification_sound", "");

		if (!TextUtils.isEmpty(notifKey)) {
			int id = GeoOptions.getSoundResource(notifKey);
			if (id != 0) {
				MediaPlayer alertMP = MediaPlayer.create(
						exApplication.appContext, id);
				alertMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				alertMP.start();
			}
		}
	}

	public static void toggleKeyboard(View view, boolean isHiding) {
		// The view's context is cast to Activity, so the view must belong to an Activity.
		InputMethodManager inputManager = (InputMethodManager) ((Activity) view
				.getContext())
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isHiding) {
			inputManager
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	public static boolean isNumeric(String value) {
		try {
			// Only values in int range pass: "42" and "-7" are numeric, while "4.2" and
			// "3000000000" throw and return false.
			Integer.parseInt(value);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public static String capitalize(String text) {
		if (!TextUtils.isEmpty(text) && text.length() > 0) {
			text = text.substring(0, 1).toUpperCase()
					+ text.substring(1);
		} else {
			text = "";
		}
		return text;
	}

	public static String formatDateTime(String createdDate) {
		String newDate;
		Date newDateObj;
		try {
			// Expects input like yyyy-MM-dd'T'HH:mm:ss. Text that does not parse yields an empty
			// string, and month names follow the default locale.
			newDateObj = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
					.parse(createdDate);
			newDate = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss")
					.format(newDateObj);
		} catch (ParseException e) {
			newDate = "";
		}
		return newDate;
	}

	public static String formatDate(String createdDate) {
		String newDate;
		Date newDateObj;
		try {
			newDateObj = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
					.parse(createdDate);
			newDate = new SimpleDateFormat("MMM dd, yyyy").format(newDateObj);
		} catch (ParseException e) {
			newDate = "";
		}
		return newDate;
	}

	// Remembers the last few messages so repeated (or overlapping) ones can be detected
	public static boolean isRecentMessage(String message) {
		if (recentMessages == null) {
			recentMessages = new ArrayList<String>();
			return false;
		}
		for (int ctr = 0; ctr < recentMessages.size(); ctr++) {
			String recent = recentMessages.get(ctr);
			// Matches by substring in either direction: with "Saved" stored, both "Saved!" and
			// "Save" count as recent, and a matching message is not added again.
			if ((recent.indexOf(message) >= 0) || (message.indexOf(recent) >= 0)) {
				return true;
			}
		}
		// The newest message goes to index 0, and anything past three entries is dropped.
		recentMessages.add(0, message);
		while (recentMessages.size() > 3) {
			recentMessages.remove(3);
		}
		return false;
	}


	public static void showToast(String message) {
		if (toast != null) {
			// Cancelling the previous toast keeps at most one on screen, so rapid calls replace
			// each other rather than queue.
			toast.cancel();
		}

		toast = Toast.makeText(exApplication.appContext,
				message, Toast.LENGTH_LONG);
		toast.show();
	}

	public static Typeface getTypeface(final String typefaceName) {
		for (Map.Entry<String, Typeface> entry : typefaces.entrySet()) {
			if (entry.getKey().equals(typefaceName)) {
				return entry.getValue();
			}
		}

		// The first request for a name loads fonts/<name>.ttf from assets and caches it; later
		// calls return the cached instance.
		Typeface typeface = Typeface.createFromAsset(exApplication.appContext
				.getAssets(), "fonts/" + typefaceName + ".ttf");
		typefaces.put(typefaceName, typeface);

		return typeface;
	}
}
