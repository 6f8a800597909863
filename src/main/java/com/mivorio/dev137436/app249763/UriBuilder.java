package com.mivorio.dev137436.app249763;

import android.net.Uri;

/** The rewrites the web pages make before they hand a link to another app. */
public final class UriBuilder {

    /** Flag bits of rewrite(); the pages pass other bits too, which change nothing. */
    static final int LOWER_CASE_SCHEME = 0x100;
    static final int TRIM = 0x400;
    static final int DROP_FRAGMENT = 0x1000;

    private UriBuilder() {
    }

    public static Uri rewrite(Uri uri, int flags) {
        if ((flags & TRIM) != 0) {
            uri = Uri.parse(uri.toString().trim());
        }
        if ((flags & LOWER_CASE_SCHEME) != 0) {
            uri = uri.normalizeScheme();
        }
        if ((flags & DROP_FRAGMENT) != 0 && uri.getFragment() != null) {
            uri = uri.buildUpon().fragment(null).build();
        }
        return uri;
    }

    /** A link without a scheme ("www.example.com", "//example.com") gets http. */
    public static Uri toWebUri(Uri uri) {
        if (uri.getScheme() != null) {
            return uri;
        }
        String url = uri.toString();
        return Uri.parse((url.startsWith("//") ? "http:" : "http://") + url);
    }
}
