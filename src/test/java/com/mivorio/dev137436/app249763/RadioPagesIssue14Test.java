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
    String[] pages() {
        return new String[] {"24826", "69408", "92958"};
    }
}
