// Stand-in: the app's ads are not rebuilt. Where a page asks for its ad; no ad is shown.
package com.mivorio.dev137436.app249763;

public final class AdSettings {

    private AdSettings() {
    }

    public enum AdPosition {
        CONTENT
    }
}
