package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;
import android.widget.Toast;

public class Market234206 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market234206_sublink);
		if (StoreUtils.isAmazon()) {
			final String amazonId = StoreUtils.getId(sublink);
			// With an empty id no link is opened; a short toast is shown instead.
			if (amazonId.length() > 0) {
				StoreUtils.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreUtils.isSamsung()) {
			String samsungSearch = StoreUtils.getSamsungId(context, sublink);
			// If the Samsung lookup returns null or empty, nothing happens at all.
			if (samsungSearch != null && !samsungSearch.equals("")) {
				StoreUtils.openLink(context, samsungSearch, samsungSearch);
			}
		} else {
			// Default: open Google play
			StoreUtils.openLink(context, "market://" + sublink, sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
		}
	}

}
