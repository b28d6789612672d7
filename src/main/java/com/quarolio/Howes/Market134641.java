package com.quarolio.Howes;

import android.content.Context;
import android.widget.Toast;

public class Market134641 {
	
	public void runIntent(final Context context) {
		String subLink = context.getApplicationContext().getResources().getString(R.string.Market134641_sublink);
		
		if (StoreLinks.isAmazonDevice()) {
			// This is an Amazon device
			String appName = StoreLinks.getAmazonAppName(subLink);
			// An empty app name means no usable link, so only a short toast is shown.
			if (appName.length() > 0) {
				StoreLinks.openLink(context, "amzn://apps/" + appName, "http://www.amazon.com/gp/mas/dl/" + appName);
			} else {
				android.widget.Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
					.show();
			}
		} else if (StoreLinks.isAlternateStore()){
			String link = StoreLinks.getAlternateStoreLink(context, subLink);
			// A null or empty alternate link is skipped silently, with no toast.
			if (link != null && !link.equals(""))
				StoreLinks.openLink(context, link, link);
			
		} else {
			// This is a normal Android device
			String primaryLink = "market://" + subLink;
			String secondaryLink;
			
			// Sub-links starting with details? or developer? get an extra apps/ path segment in
			// the web fallback. Any other sub-link is appended to the store root.
			if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
				secondaryLink = "http://play.google.com/store/apps/" + subLink;
			else
				secondaryLink = "http://play.google.com/store/" + subLink;
			
			StoreLinks.openLink(context, primaryLink, secondaryLink);
		}
	}
}
