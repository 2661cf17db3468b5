/*
 * Opens a single app-store link read from a string resource, and chooses the store through
 * MarketLauncher. It uses an Amazon link built from the extracted app id, an alternative store's
 * URL, or a Google Play market link. Each branch passes openStoreLink a deep link and a web link
 * to fall back on.
 */
package com.ixvomex.dalexapps;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1621470061_64738d727e {
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        String sublink = resources.getString(R.string.Googleplay_1621470061_64738d727e_sublink);
        if (MarketLauncher.isAmazonStore()) {
            String sId = MarketLauncher.extractAppId(sublink);
            // Without an app id no Amazon link can be built, so the user only sees a short toast.
            if (sId.length() > 0) {
                String amazonDeepLinkUrl = "amzn://apps/" + sId;
                String amazonWebLinkUrl = "http://www.amazon.com/gp/mas/dl/" + sId;

                MarketLauncher.openStoreLink(context, amazonDeepLinkUrl, amazonWebLinkUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(MarketLauncher.isAlternativeStore()) {
            String storeUrl = MarketLauncher.getAlternativeStoreUrl(context, sublink);
            // If the alternative store gives no URL for this sublink, nothing is opened and
            // nothing is shown.
            if(storeUrl != null && !storeUrl.equals("")) {
                MarketLauncher.openStoreLink(context, storeUrl, storeUrl);
            }
        } else {
            String googlePlayDeepLinkUrl = "market://" + sublink;

            // Web fallback URL depends on the kind of sublink
            String googlePlayWebLinkUrl;
            // Sublinks for app details or developer pages go under the apps path over http, and
            // dev? pages go under the same path over https. Any other sublink goes directly under
            // the store path.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                googlePlayWebLinkUrl = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                googlePlayWebLinkUrl = "https://play.google.com/store/apps/" + sublink;
            } else {
                googlePlayWebLinkUrl = "http://play.google.com/store/" + sublink;
            }
            MarketLauncher.openStoreLink(context, googlePlayDeepLinkUrl, googlePlayWebLinkUrl);
        }
    }
}
