/*
 * Opens the store page named by a string resource, choosing an Amazon deep link, an alternate
 * store URL, or a Play Store link with web fallback, according to AppLauncher's build checks.
 */
package com.mivorio.dev137436.app249763;

import android.content.Context;
import android.widget.Toast;

public class Market123360 {
  public void runIntent(Context context) {
    String sublink = context.getApplicationContext().getResources().getString(R.string.Market123360_sublink);

    if (AppLauncher.isAmazonBuild()) {

      String itemId = AppLauncher.getPackageId(sublink);
      if (itemId.length() > 0) {
        AppLauncher.openMarketUrl(context, "amzn://apps/" + itemId, "http://www.amazon.com/gp/mas/dl/" + itemId);
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }

    } else if (AppLauncher.usesAlternateStore()) {
      final String appId = AppLauncher.getAlternateStoreUrl(context, sublink);
      if (appId != null && !appId.equals("")) {
        AppLauncher.openMarketUrl(context, appId, appId);
      }
    } else {
      AppLauncher.openMarketUrl(context, "market://" + sublink, ((sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);

    }
  }
}
