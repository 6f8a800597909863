package com.mivorio.dev137436.app249763;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * What the web pages ask of a link: is it an app link or a page the WebView loads itself, how it
 * reads in a message, and the phone number of a tel: link.
 */
public final class UriChecks {

    private UriChecks() {
    }

    /** A mivorio: link names a page of this app. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** Web pages and the app's own file: pages stay in the WebView. */
    public static boolean isLocalUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    public static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String formatForDisplay(String text) {
        return "\u201c" + text + "\u201d";
    }

    /** The tel: link with the number's separators (blanks, dashes, brackets) taken out. */
    public static Uri toTelUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
