/*
 * Each test hands RadioPageHarness.onEachPage a body that takes a page harness and the page id,
 * and the body runs once per id in the chosen list. The id is passed as the message of every
 * assertion, so a failure names its page. The id lists choose the pages a test covers: ALL for
 * behaviour every page shares, and FIRST_COMMIT where a test needs options menu items beyond
 * refresh. Tests that serve status pages start a local HttpServer into the server field, which
 * tearDown stops after every test. The handler records each requested path in requests, and each
 * body clears it per page before it checks the count.
 */
package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.RadioPageHarness.NL;
import static com.mivorio.dev137436.app249763.RadioPageHarness.onEachPage;
import static com.mivorio.dev137436.app249763.RadioPageHarness.port;
import static com.mivorio.dev137436.app249763.RadioPageHarness.stream;
import static com.mivorio.dev137436.app249763.RadioPageHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The radio pages as a user meets them, through {@link RadioPageHarness}: each test runs one job
 * on every page it applies to, and where the pages differ the difference is data below.
 * Radio24795 has tests of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesTest {
    /** The radio pages of the first commit. */
    static final String[] FIRST_COMMIT = {"24794", "24796", "24799", "24800", "24803", "24804", "24806", "24807",
        "24809", "24811", "24812", "24813", "24814", "24815", "24816", "24817", "24818", "24819", "24821", "24823",
        "24824", "24825", "92959", "92960"};
    /** The pages written on RadioPage, which has no options menu but refresh. */
    static final String[] WRITTEN = {"24808", "24810", "24820", "24822", "24826", "69408", "92958"};
    /**
     * Joins both lists in order, first-commit pages and then written pages, for 31 ids in all (24
     * and 7).
     */
    static final String[] ALL = Stream.concat(Arrays.stream(FIRST_COMMIT), Arrays.stream(WRITTEN)).toArray(String[]::new);

    /**
     * Set only by the tests that serve a status page, and null in the others; tearDown passes it
     * on to CacheTestHelper.stop as it is.
     */
    private HttpServer server;
    /**
     * Shared with the server's handler, which appends each requested path; a test clears it before
     * the step whose requests it counts.
     */
    private final List<String> requests = new ArrayList<>();

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so a server started for one test does not stay up
        // for the next.
        CacheTestHelper.stop(server);
    }

    /**
     * Membership in WRITTEN decides the written-page branches below: how the list is saved,
     * whether the paused time blinks and whether the seek bar is checked.
     */
    private static boolean written(String id) {
        return Arrays.asList(WRITTEN).contains(id);
    }

    /** The paused time blinks but on the written pages and Radio24816, which keeps it steady. */
    private static boolean blinksWhilePaused(String id) {
        return !written(id) && !id.equals("24816");
    }

    @Test
    public void listsTracksExpandedFromArraysSavedAndReadBackNextTime() throws Exception {
        onEachPage(ALL, (h, id) -> {
            // A first open finds nothing saved yet, so the manager records LOAD and then EXPAND,
            // building the list from the arrays.
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals(id, "Tuning tone", h.rowTitle(0));
            assertEquals(id, "Local live stream", h.rowTitle(1));
            assertTrue(id, h.savedList().exists());
            // The manager's preferences file is named after the page's class, so each page keeps
            // its own STATUS; SAVED here shows the expanded list was written out.
            assertEquals(id, "SAVED", h.app.getSharedPreferences("com.mivorio.dev137436.app249763.Radio" + id
              + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));

            // Reopening reads the saved file instead of the arrays, so no EXPAND is recorded this
            // time.
            h.reopen();
            // A written page saves its list when it closes; the others save it again once read.
            assertEquals(id, written(id) ? "[LOAD]" : "[LOAD, SAVE]", h.managerActions.toString());
            // The file gives back both rows, the same two that the arrays gave on the first open.
            assertEquals(id, 2, h.recycler().getAdapter().getItemCount());
            assertEquals(id, "Local live stream", h.rowTitle(1));
        });
    }

    @Test
    public void staleOrUnreadableSavedListIsExpandedAgain() throws Exception {
        onEachPage(ALL, (h, id) -> {
            // Each case changes the saved list while the page is closed, then reopens the page to
            // see how loading treats the file.
            h.close();
            // An aged file counts as stale, so loading must fall back to expanding the arrays
            // again.
            h.ageSavedList();
            // Cleared so the next assertion sees only the actions of this reopening, not those of
            // the first open.
            h.managerActions.clear();
            h.open();
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());

            h.close();
            // Bytes that don't parse as a list take the same path as a stale file: LOAD, then
            // EXPAND, and both rows come back.
            Files.write(h.savedList().toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
            h.managerActions.clear();
            h.open();
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals(id, 2, h.recycler().getAdapter().getItemCount());
        });
    }

    @Test
    public void controlsDriveTheServiceAndTitleTimeAndSeekBarFollow() throws Exception {
        onEachPage(ALL, (h, id) -> {
            // Play starts the first row, so the title shows the tone before any time has passed.
            h.click(R.id.play);
            assertTrue(id, h.service.isPlaying());
            assertEquals(id, "Tuning tone", h.text(R.id.track_title));
            // With 2.1 seconds idled, the current time reads 0:02.
            h.idle(2100);
            assertEquals(id, "0:02", h.text(R.id.time_current));

            // Pausing swaps the buttons: play shows again and pause is removed from the layout
            // (GONE).
            h.click(R.id.pause);
            assertTrue(id, h.service.isPaused());
            assertEquals(id, View.VISIBLE, h.visibility(R.id.play));
            assertEquals(id, View.GONE, h.visibility(R.id.pause));
            if (blinksWhilePaused(id)) {
                // The paused time blinks; playing again shows it steadily.
                h.idle(BlinkTimer.INTERVAL_MILLIS);
                assertEquals(id, View.INVISIBLE, h.visibility(R.id.time_current));
                h.click(R.id.play);
                // Waits three blink intervals after play before it checks, so the time is seen
                // steadily visible rather than at one instant of a blink.
                h.idle(3 * BlinkTimer.INTERVAL_MILLIS);
                assertEquals(id, View.VISIBLE, h.visibility(R.id.time_current));
            } else {
                h.click(R.id.play);
            }
            assertTrue(id, h.service.isPlaying());
            assertEquals(id, View.VISIBLE, h.visibility(R.id.pause));

            // Next moves from the first of the two rows to the second, whose uri is the page's own
            // stream address as given by the harness.
            h.click(R.id.next);
            assertEquals(id, "Local live stream", h.text(R.id.track_title));
            // The stream uri differs per page, so it is looked up by id rather than written out.
            assertEquals(id, stream(id), h.service.getCurrentItem().uri);
            assertEquals(id, "Playing", h.rowState(1));
            // Prev goes back from the second row to the first.
            h.click(R.id.prev);
            assertEquals(id, "Tuning tone", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(id, h.service.isStopped());
            // Stop leaves an empty title string and resets the time to 0:00.
            assertEquals(id, "", h.text(R.id.track_title));
            assertEquals(id, "0:00", h.text(R.id.time_current));
            if (!written(id)) {
                // Once stopped, the page holds its seek bar, which then follows the position.
                h.click(R.id.play);
                // After 1.1 seconds of play the seek bar's progress must have moved above zero.
                h.idle(1100);
                assertTrue(id, ((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
            }
        });
    }

    @Test
    public void shuffleAndRepeatFromTheMenuChangeThePlayAndAreKept() throws Exception {
        onEachPage(FIRST_COMMIT, (h, id) -> {
            // Play starts first, so the service has a current track for next and for repeat to act
            // on.
            h.click(R.id.play);
            // Runs only on FIRST_COMMIT, because the written pages have no menu items besides
            // refresh.
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all));
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(id, Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            // Each mode is also stored by its enum name in the page's preferences, under
            // REPEAT_MODE and PLAYLIST_MODE.
            assertEquals(id, "ALL_TRACKS", h.prefs().getString("REPEAT_MODE", null));
            assertEquals(id, "SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that is playing, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(id, stream(id), h.service.getCurrentItem().uri);

            // In order again, with repeat all the last track goes on to the first.
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            // Sequential order from the second and last row, with repeat all, wraps round to the
            // first row.
            h.click(R.id.next);
            assertEquals(id, "Tuning tone", h.service.getCurrentItem().title);
            assertEquals(id, "SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));

            // With repeat one, the track's end plays it again.
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(id, "ONE_TRACK", h.prefs().getString("REPEAT_MODE", null));
            // Idling 61 seconds runs past the end of the playing track, so the repeat-one rule
            // must restart it.
            h.idle(61000);
            assertTrue(id, h.service.isPlaying());
            assertEquals(id, "Tuning tone", h.service.getCurrentItem().title);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_off);
            // Turning repeat off is stored as OFF, so the button press below starts the cycle from
            // there.
            assertEquals(id, "OFF", h.prefs().getString("REPEAT_MODE", null));

            // The repeat button of the controls sets repeat one.
            h.click(R.id.indicator_repeat);
            assertEquals(id, Playlist.RepeatMode.ONE_TRACK, h.service.getPlaylist().repeatMode);
            assertEquals(id, "Repeating the current track", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchTheModesInTurnWithTheirToastsAndKeepThem() throws Exception {
        onEachPage(ALL, (h, id) -> {
            h.click(R.id.play);
            // Each press of the shuffle button flips the mode, stores it and shows the matching
            // toast, read back as the latest one.
            h.click(R.id.indicator_shuffle);
            assertEquals(id, Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            assertEquals("SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
            assertEquals(h.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            h.click(R.id.indicator_shuffle);
            assertEquals(id, Playlist.ShuffleMode.SEQUENTIAL, h.service.getShuffleMode());
            assertEquals("SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));
            assertEquals(h.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

            // Starting from a fresh page, three presses walk through ONE_TRACK, ALL_TRACKS and OFF
            // in turn, each with its own toast.
            h.click(R.id.indicator_repeat);
            assertEquals(id, Playlist.RepeatMode.ONE_TRACK, h.service.getPlaylist().repeatMode);
            assertEquals("ONE_TRACK", h.prefs().getString("REPEAT_MODE", null));
            assertEquals(h.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            h.click(R.id.indicator_repeat);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(h.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            h.click(R.id.indicator_repeat);
            assertEquals(id, Playlist.RepeatMode.OFF, h.service.getPlaylist().repeatMode);
            assertEquals(h.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void trackInfoShowsTheStreamStatusServedHereAndTheBundledTracksTags() throws Exception {
        // Every path gets the harness's status page, and each request path is added to requests.
        server = CacheTestHelper.serveText("/", () -> RadioPageHarness.STATUS_PAGE, requests);
        onEachPage(ALL, (h, id) -> {
            requests.clear();
            // The second row is pointed at this server, with the page id in the path, so opening
            // its info fetches the status from here.
            h.item(1).uri = CacheTestHelper.url(server, "/radio" + id + "/live");
            Dialog info = h.trackInfo(1);
            // Exactly one request is made, and it is for /7.html, not for the path in the row's
            // uri.
            assertEquals(id, "[/7.html]", requests.toString());
            // The title field holds the row title, an empty line (two NL), then the song line from
            // the status.
            assertEquals(id, "Local live stream" + NL + NL + "The Band - A Song", text(info, R.id.title_text));
            assertEquals(id, RadioPageHarness.STATUS_SHOWN, text(info, R.id.shoutcast_text));
            // A stream's info shows the status text in place of the tag fields, so the artist
            // field is hidden.
            assertEquals(id, View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            h.closeInfo(info);

            // Tags are registered with the shadow retriever for the bundled tone's data source, so
            // the page reads them without a real file.
            DataSource asset = RadioPageHarness.tone(id);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuning");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tone");
            info = h.trackInfo(0);
            assertEquals(id, "Tuning tone", text(info, R.id.title_text));
            assertEquals(id, "One second of A440, bundled with the app", text(info, R.id.description_text));
            // A bundled track has no status, so the status text is hidden and the tags are shown
            // instead.
            assertEquals(id, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            if (id.equals("24794")) {
                // Radio24794 shows its entries' title and description only, never tags.
                assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            } else {
                assertEquals(id, "Tone Maker", text(info, R.id.artist_text));
                assertEquals(id, "Tuning", text(info, R.id.album_text));
                // Radio24808 shows the genre where the others show the year.
                assertEquals(id, id.equals("24808") ? "Test tone" : "2024", text(info, R.id.year_text));
            }
        });
    }

    @Test
    public void aStreamWhoseServerSendsNoStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        // The page served here has no status line in it.
        server = CacheTestHelper.serveText("/", () -> "<html><body>It works!</body></html>", requests);
        onEachPage(ALL, (h, id) -> {
            h.item(1).uri = CacheTestHelper.url(server, "/radio" + id + "/live");
            requests.clear();
            // The info is opened twice, and both dialogs must show the row alone; the request log
            // below must still hold a single fetch.
            for (int ask = 0; ask < 2; ask++) {
                Dialog info = h.trackInfo(1);
                assertEquals(id, "Local live stream", text(info, R.id.title_text));
                // The description names the page's own port, taken from the harness by id.
                assertEquals(id, "A stream served on this machine, port " + port(id), text(info, R.id.description_text));
                assertEquals(id, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                h.closeInfo(info);
            }
            // One request over two openings: the page does not ask again for a status it did not
            // get.
            assertEquals(id, "[/7.html]", requests.toString());
        });
    }

    /**
     * What a page says when its progress dialog comes back with nothing left to fetch, as after a
     * rotation that lost the fetch: most say unable_to_get_track_info. Radio24794 closes it without
     * a word; the copies of the message's runnable for Radio24807 and Radio24817 stay out of the
     * build (README).
     */
    private static final Map<String, Integer> NOTHING_TO_FETCH = Map.of("24794", 0, "24807", 0, "24817", 0,
        "24824", R.string.error_could_not_get_selected_item, "24825", R.string.error_unable_to_get_track_info);

    @Test
    public void aProgressDialogWithNothingToFetchClosesWithThePagesToast() throws Exception {
        onEachPage(ALL, (h, id) -> {
            // Reset, so a toast left by an earlier page cannot pass this page's check.
            ShadowToast.reset();
            // The progress dialog is shown directly, with no fetch started, which sets up the
            // nothing-to-fetch case.
            h.page.showDialog(3);
            h.pump();
            // Once the queued work has run, no dialog with id 3 is left on the page.
            assertNull(id, shadowOf(h.page).getDialogById(3));
            // Pages missing from the map expect unable_to_get_track_info; a 0 in the map means no
            // toast at all, so null is expected.
            int toast = NOTHING_TO_FETCH.getOrDefault(id, R.string.unable_to_get_track_info);
            assertEquals(id, toast == 0 ? null : h.app.getString(toast), ShadowToast.getTextOfLatestToast());
        });
    }

    /**
     * What a page says when a bundled track can't be opened for its tags. Radio24824 and
     * Radio24825 then close the progress with their toast; the others show the track's own title
     * and description, Radio24799 with its toast.
     */
    private static final Map<String, Integer> ASSET_ERROR = Map.of("24799", R.string.error_getting_track_info,
        "24824", R.string.error_could_not_get_selected_item, "24825", R.string.metadata_error_retrieving);

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsOwnTitleAndDescription() throws Exception {
        onEachPage(ALL, (h, id) -> {
            ShadowToast.reset();
            // A uri that names no bundled file makes opening the track for its tags fail.
            h.item(0).uri = "missing.wav";
            h.chooseFromMenu(0, "Track info");
            // On every page the progress dialog is gone after the menu choice has run, whatever
            // follows it.
            assertNull(id, shadowOf(h.page).getDialogById(3));
            if (!id.equals("24824") && !id.equals("24825")) {
                // Only the pages that go on to an info dialog are waited for; Radio24824 and
                // Radio24825 show none.
                Dialog info = RadioPageHarness.waitForInfo();
                assertEquals(id, "Tuning tone", text(info, R.id.title_text));
                assertEquals(id, "One second of A440, bundled with the app", text(info, R.id.description_text));
                assertEquals(id, View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            }
            // Pages absent from ASSET_ERROR expect no toast, so the latest toast must be null.
            Integer toast = ASSET_ERROR.get(id);
            assertEquals(id, toast == null ? null : h.app.getString(toast), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void theTrackMenuOffersTrackInfoAndShareAndTheToolbarSharesWhatPlays() throws Exception {
        onEachPage(FIRST_COMMIT, (h, id) -> {
            // Ringtone, notification, alarm and download are switched off as the pages ship.
            assertEquals(id, "[Track info, Share]", h.menuTitles(1).toString());
            h.chooseFromMenu(1, "Share");
            // Share from the row's menu starts a SEND activity whose text names the row's title
            // followed by its stream uri.
            Intent sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(id, Intent.ACTION_SEND, sent.getAction());
            assertEquals(id, "Listening to Local live stream " + stream(id), sent.getStringExtra(Intent.EXTRA_TEXT));

            // With the tone playing, the toolbar's share item names only the playing title,
            // without a uri.
            h.click(R.id.play);
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.share));
            sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(id, "Listening to Tuning tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        });
    }

    @Test
    public void refreshRebuildsTheListFromTheArraysWhilePlayingGoesOn() throws Exception {
        onEachPage(ALL, (h, id) -> {
            // Tapping the second row starts it playing, so refresh is tested while a track plays.
            h.tap(1);
            // A title changed in memory must be replaced when the list is rebuilt.
            h.item(0).title = "Stale";
            h.managerActions.clear();
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            // Refresh records EXPAND alone, with no LOAD, so the arrays are read even though a
            // saved list exists.
            assertEquals(id, "[EXPAND]", h.managerActions.toString());
            assertEquals(id, "Tuning tone", h.rowTitle(0));
            assertEquals(id, 2, h.recycler().getAdapter().getItemCount());
            assertTrue(id, h.service.isPlaying());
            // The service goes on with the rebuilt list at the same track; Radio24811 hands the list
            // over without its place.
            if (!id.equals("24811")) {
                // assertSame checks identity: the service holds the very item object of the page's
                // rebuilt list, not just an equal copy.
                assertSame(id, h.item(1), h.service.getPlaylist().getItem(1));
                assertTrue(id, h.service.getPlaylist().isCurrentIndex(1));
                assertEquals(id, "Playing", h.rowState(1));
            }
        });
    }

    @Test
    public void aCancelThatReachesTheManagerBeforeItsExpandEndsTheExpandAsCancelledWithOneReport() throws Exception {
        onEachPage(ALL, (h, id) -> {
            // Refresh asks the manager to expand; idling the main looper lets that start request
            // be recorded, so it can be read back below.
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.refresh));
            shadowOf(Looper.getMainLooper()).idle();
            Intent expand = shadowOf(h.app).getNextStartedService();
            // The action prefix is taken from the expand intent itself, so the same body fits each
            // page's own manager actions.
            String prefix = expand.getAction().replace("action.EXPAND", "");
            List<String> reports = new ArrayList<>();
            IntentFilter errors = new IntentFilter(prefix + "broadcast.ERROR");
            // The DEFAULT category is added so the filter also accepts broadcasts that carry it.
            errors.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reports.add(intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS"));
                }
            }, errors);
            // The manager is created with the expand intent but not yet handled, so the cancel
            // below reaches it first.
            IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(h.managerClass, expand).create();
            // Delivering the cancel through onStartCommand before handleIntent gives the order the
            // test name describes: cancel first, then the expand.
            manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            manager.handleIntent();
            // Exactly one report is expected, and it is CANCELLED_EXPANDING.
            assertEquals(id, "[CANCELLED_EXPANDING]", reports.toString());
        });
    }

    @Test
    public void aTappedTrackPlaysAndComesBackInTheSameStateAfterRotation() throws Exception {
        onEachPage(ALL, (h, id) -> {
            h.tap(1);
            assertTrue(id, h.service.isPlaying());
            assertEquals(id, stream(id), h.service.getCurrentItem().uri);
            assertEquals(id, "Playing", h.rowState(1));
            // 3.1 seconds of play before the pause make the time read 0:03, which the recreated
            // page must keep.
            h.idle(3100);
            h.click(R.id.pause);

            // Everything checked after rotate comes from the recreated page, which must show the
            // paused stream as it was.
            h.rotate();
            assertEquals(id, "Local live stream", h.text(R.id.track_title));
            assertEquals(id, "0:03", h.text(R.id.time_current));
            assertEquals(id, View.VISIBLE, h.visibility(R.id.play));
            assertEquals(id, View.GONE, h.visibility(R.id.pause));
            assertEquals(id, "Paused", h.rowState(1));
            assertTrue(id, h.service.getPlaylist().isCurrentIndex(1));
        });
    }

    @Test
    public void upOpensTheHomeScreenAndClosesThePage() throws Exception {
        onEachPage(ALL, (h, id) -> {
            // Up starts Activity000 and finishes the page.
            assertTrue(id, shadowOf(h.page).clickMenuItem(android.R.id.home));
            assertEquals(id, Activity000.class.getName(), shadowOf(h.app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(id, h.page.isFinishing());
        });
    }
}
