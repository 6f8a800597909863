package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * The pages that bind AudioCacheService in onStart: the track menu's cancel reaches the cache only
 * through that binding.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesCacheBindTest {
    private static final String[] IDS = {"24794", "24796", "24799", "24800", "24814", "24815", "24816", "24817",
        "24824", "24825", "92959", "92960"};

    @Test
    public void aDownloadChosenFromTheTrackMenuIsCancelled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String id : IDS) {
            CacheTestHelper.reset();
            RadioPageHarness<Activity> h = RadioPageHarness.of(id);
            // The saved list gets a remote track as row 2; the entries are chosen by their group
            // ids: 12 download, 13 cancel.
            String remote = "http://127.0.0.1:8" + id.substring(2) + "/radio" + id + "/remote.wav";
            h.open();
            h.close();
            CacheTestHelper.addRemoteTrack(h.savedList(), remote);
            h.open();
            assertEquals(id, "Remote tone", h.rowTitle(2));

            h.chooseGroup(RadioPageHarness.GROUP_DOWNLOAD, 2);
            h.chooseGroup(RadioPageHarness.GROUP_CANCEL, 2);
            List<Intent> started = shadowOf(h.app).getAllStartedServices();
            Intent cancel = started.get(started.size() - 1);
            assertEquals(id, FileDownloader.ACTION_CANCEL, cancel.getAction());
            assertEquals(id, remote, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            h.controller.pause().stop().destroy();
        }
    }
}
