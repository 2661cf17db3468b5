/*
 * Static helpers that turn a store sublink such as details?id=com.example.app into each store's
 * form. They also start a view intent, falling back from the deep link to the web link and then to
 * a toast.
 */
package com.ixvomex.dalexapps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens an app's page in the store that this build is made for.
 */
public final class MarketLauncher {
    public static final String GOOGLE_PLAY = "google";
    public static final String AMAZON = "amazon";
    public static final String ALTERNATIVE = "alternative";

    /**
     * The store this build is made for: GOOGLE_PLAY, AMAZON or ALTERNATIVE.
     */
    static String store = GOOGLE_PLAY;

    private MarketLauncher() {
    }

    public static boolean isAmazonStore() {
        return AMAZON.equals(store);
    }

    public static boolean isAlternativeStore() {
        return ALTERNATIVE.equals(store);
    }

    /**
     * What follows "apps/" in an Amazon Appstore link to the sublink's app:
     * "android?p=com.example.app" for "details?id=com.example.app", or "" where it names no app.
     */
    public static String extractAppId(String sublink) {
        String packageName = packageName(sublink);
        return packageName.length() == 0 ? "" : "android?p=" + packageName;
    }

    /**
     * The value of the sublink's id parameter, or "" where it has none.
     */
    private static String packageName(String sublink) {
        // With no '?' indexOf gives -1, so the whole sublink is scanned. So id=a.b yields a.b, and
        // details?hl=en&id=a.b yields a.b from its second parameter.
        String query = sublink.substring(sublink.indexOf('?') + 1);
        for (String parameter : query.split("&")) {
            // The first id parameter wins; id= with nothing after it gives an empty name, which
            // callers treat as no app.
            if (parameter.startsWith("id=")) {
                return parameter.substring(3);
            }
        }
        return "";
    }

    /**
     * The alternative store's page of the sublink's app, or null where the sublink names no app.
     */
    public static String getAlternativeStoreUrl(Context context, String sublink) {
        String appId = packageName(sublink);
        if (appId.length() == 0) {
            return null;
        }
        // The alternative_store_url string takes the package name as its one argument.
        return context.getString(R.string.alternative_store_url, appId);
    }

    /**
     * Starts the deep link; where no app takes it, the web link; where neither opens, a toast.
     */
    public static void openStoreLink(Context context, String deepLinkUrl, String webLinkUrl) {
        try {
            startView(context, deepLinkUrl);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, webLinkUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the view.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
