/*
 * Fixed store checks plus helpers that extract a package id from a details sublink, build a
 * Samsung store link from it, and open a link with a web fallback.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. This build is for Google Play: neither the Amazon nor the Samsung store.
 */
public class StoreUtils {

	static boolean isAmazon() {
		return false;
	}

	static boolean isSamsung() {
		return false;
	}

	/** The package id of a "details?id=..." sublink, or "" when it names none. */
	static String getId(String sublink) {
		int start = sublink.indexOf("id=");
		// Example: "details?id=abc&hl=en" gives "abc"; when no "&" follows, the rest of the string
		// after "id=" is returned whole.
		return start < 0 ? "" : sublink.substring(start + 3).split("&")[0];
	}

	static String getSamsungId(Context context, String sublink) {
		String id = getId(sublink);
		// Returns null rather than "" when the sublink names no id, so callers must check before
		// building an intent.
		return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
	}

	/** Opens the app link, or the web link when no installed app takes the first. */
	static void openLink(Context context, String appUri, String webUrl) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		}
	}
}
