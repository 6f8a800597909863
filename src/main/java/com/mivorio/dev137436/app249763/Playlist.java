package com.mivorio.dev137436.app249763;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, and the shuffle and repeat modes that decide
 * where next and previous go. A page and AudioService share one instance while the service plays
 * it, so both see the same current index and playback state.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a press of next by the user; AUTOMATIC is the end of a track, which repeats the
     * track in ONE_TRACK mode.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /**
     * AUTOMATIC lists are made by the app from a page's resource arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String author;
    public String album;
    public String imageUrl;
    public String link;
    public String category;
    /**
     * Asset tracks are named relative to this folder; null or empty means the assets root.
     */
    public String folder;
    /**
     * The page that owns the list. The playback notification opens it.
     */
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept up to date by AudioService while it plays this list, so the rows can show it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when any track of the arrays comes from the network (a remote file or a live stream).
     * Such a list is built by the page's PlaylistManager and saved, so it can be refreshed; a list
     * of bundled tracks only is built on the spot from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : null, files[i]);
            if (type == AudioItem.Type.REMOTE || type == AudioItem.Type.STREAM) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pages call this before they compare the service's list with their own. Playlist keeps no
     * static state that needs loading, so there is nothing to do.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is taken as given; an invalid one leaves the list without a current item.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list: the same object, or a list with the same id, such as the same page's list
     * read back from its file.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        return other == this || (id != null && id.equals(other.id));
    }

    /**
     * The same list with the same tracks in the same order, so an index in one points at the same
     * track in the other.
     */
    public boolean matches(Playlist other) {
        if (!isSameAs(other)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track and returns its index, or -1 at the end of the list with repeat off,
     * where the current index stays. Shuffle picks any other track at random. Example: three
     * tracks, current 2: ALL_TRACKS goes to 0, OFF returns -1.
     */
    public int next(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int index;
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            if (isValidIndex(currentIndex)) {
                index = random.nextInt(count - 1);
                if (index >= currentIndex) {
                    index++;
                }
            } else {
                index = random.nextInt(count);
            }
        } else {
            index = currentIndex + 1;
            if (index >= count) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track and returns its index. Before the first track it goes to the
     * last one unless repeat is off, where it stays on the first.
     */
    public int previous() {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.OFF ? 0 : count - 1;
        } else if (index >= count) {
            index = count - 1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Builds a list from a page's four resource arrays (files, titles, descriptions, track types),
     * which line up index by index. A PlaylistManager runs it on its worker thread, and it can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder {
        private enum BuilderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public String id;
        public String name;
        public String description;
        public String author;
        public String album;
        public String imageUrl;
        public String link;
        public String category;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile BuilderState state = BuilderState.PENDING;

        /**
         * The list is owned by the page that builds it, unless ownerClassName is set otherwise.
         */
        public PlaylistBuilder(Context context) {
            this.ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
              resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * One track per file; a missing title or description is empty. A cancel stops the adding
         * after the current track.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            for (int i = 0; i < files.length && state != BuilderState.CANCELLED; i++) {
                String uri = files[i];
                AudioItem.Type type = AudioItem.Type.fromName(i < trackTypes.length ? trackTypes[i] : null, uri);
                items.add(new AudioItem(uri, i < titles.length ? titles[i] : "",
                  i < descriptions.length ? descriptions[i] : "", type));
            }
            if (state == BuilderState.RUNNING) {
                state = BuilderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.album = album;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }
    }

    /**
     * Saves a list to a file in the app's private storage and reads it back, with the time it was
     * saved. The state can be set to CANCELLED from another thread; a load then stops and keeps
     * no list.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and an unreadable one IOException, both
         * after the state became FAILED. Content that is not a saved list leaves FAILED without
         * an exception.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                if (state == LoaderState.RUNNING) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                String text = toJson(playlist, timestamp).toString();
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The list read by load, or null when none was read.
         */
        public Playlist getPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("album", playlist.album);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject row = new JSONObject();
                row.put("uri", item.uri);
                row.put("title", item.title);
                row.put("description", item.description);
                row.put("artist", item.artist);
                row.put("album", item.album);
                row.put("year", item.year);
                row.put("type", item.type.name());
                array.put(row);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                AudioItem item = new AudioItem(row.getString("uri"), row.optString("title", ""),
                  row.optString("description", ""), AudioItem.Type.valueOf(row.getString("type")));
                item.artist = optText(row, "artist");
                item.album = optText(row, "album");
                item.year = optText(row, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = optText(json, "id");
            playlist.name = optText(json, "name");
            playlist.description = optText(json, "description");
            playlist.author = optText(json, "author");
            playlist.album = optText(json, "album");
            playlist.imageUrl = optText(json, "imageUrl");
            playlist.link = optText(json, "link");
            playlist.category = optText(json, "category");
            playlist.folder = optText(json, "folder");
            playlist.ownerClassName = optText(json, "ownerClassName");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.optInt("currentIndex", -1);
            return playlist;
        }

        /**
         * JSONObject leaves out null values, so a missing key reads back as null.
         */
        private static String optText(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
