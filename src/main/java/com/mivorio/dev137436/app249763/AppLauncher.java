package com.mivorio.dev137436.app249763;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens links in other apps: the browser, the messaging app, the store, and this app's pages. */
public final class AppLauncher {

    /** This build is for Google Play: no Amazon build, no alternate store. */
    private static final boolean AMAZON_BUILD = false;
    private static final String ALTERNATE_STORE_URL = "";

    private AppLauncher() {
    }

    /** Throws ActivityNotFoundException when no browser takes the URL. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A VIEW intent for sms:/smsto: links; a "body" query becomes the message text. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String ssp = uri.getSchemeSpecificPart();
        int query = ssp.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts(scheme, query < 0 ? ssp : ssp.substring(0, query), null));
        if (query >= 0) {
            String body = Uri.parse("?" + ssp.substring(query + 1)).getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }

    /**
     * Opens the page a mivorio: link names, e.g. mivorio://Custompage463011/more.html opens that
     * page at its asset more.html. False when the link names no page of this app.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String page = uri.getAuthority() != null ? uri.getAuthority() : uri.getSchemeSpecificPart();
        try {
            Class<?> pageClass = Class.forName("com.mivorio.dev137436.app249763." + page);
            if (!MivorioActivity.class.isAssignableFrom(pageClass)) {
                return false;
            }
            Intent intent = new Intent(activity, pageClass);
            if (uri.getAuthority() != null && uri.getPath() != null && uri.getPath().length() > 1) {
                intent.putExtra("com.mivorio.dev137436.app249763.NAVIGATION_PAGE", uri.getPath());
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    public static boolean usesAlternateStore() {
        return ALTERNATE_STORE_URL.length() > 0;
    }

    /** The id a store sublink names ("details?id=com.example" gives "com.example"), or "". */
    public static String getPackageId(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** The alternate store's page for the sublink's app, or "" when the sublink names none. */
    public static String getAlternateStoreUrl(Context context, String sublink) {
        String id = getPackageId(sublink);
        return id.length() > 0 ? ALTERNATE_STORE_URL + id : "";
    }

    /** Opens url in a store app; without one, opens webUrl in the browser. */
    public static void openMarketUrl(Context context, String url, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
