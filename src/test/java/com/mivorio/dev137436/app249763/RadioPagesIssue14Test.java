package com.mivorio.dev137436.app249763;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio24826, Radio69408 and Radio92958, written in the same form as issue 13's pages: each job of
 * {@link RadioPagesIssue13Test} run on each of them.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue14Test extends RadioPagesIssue13Test {
    @Override
    Class<?>[][] pages() {
        return new Class<?>[][] {
            {Radio24826.class, Radio24826_PlaylistManager.class},
            {Radio69408.class, Radio69408_PlaylistManager.class},
            {Radio92958.class, Radio92958_PlaylistManager.class},
        };
    }
}
