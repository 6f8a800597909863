package com.mivorio.dev137436.app249763;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by download URL. AudioCacheSaver writes it to that
 * file and AudioCacheLoader reads it back. Every state set is reported to cacheStatusListener.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String fromUrl, String toPath, boolean deleted);
    }

    /** Stands for "no map"; the service replaces it before attaching its listeners. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public MapListener mapListener;
    public CacheLoader.CacheListener cacheStatusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** The audio folder in the app's directory on external storage. */
    public static String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app249763/cache/audio").getAbsolutePath();
    }

    /**
     * The same URL always gives the same path: its hash in front of the file name it carries, so
     * two URLs ending in the same name don't share a file.
     */
    public static String createPath(String fromUrl) {
        String name = String.format("%08x_%s", fromUrl.hashCode(), URLUtil.guessFileName(fromUrl, null, null));
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    public synchronized boolean isTracked(String fromUrl) {
        return fromUrl != null && items.containsKey(fromUrl);
    }

    /** A copy of the entry, or an empty item for an untracked URL. */
    public synchronized CacheItem getItem(String fromUrl) {
        CacheItem item = fromUrl != null ? items.get(fromUrl) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUrl) {
        return getItem(fromUrl).state;
    }

    public synchronized boolean isDownloaded(String fromUrl) {
        return getItem(fromUrl).available;
    }

    /** "" for an untracked URL. */
    public synchronized String getPath(String fromUrl) {
        return getItem(fromUrl).path;
    }

    private CacheItem track(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fromUrl;
            items.put(fromUrl, item);
        }
        return item;
    }

    public void setState(String fromUrl, CacheItem.CacheState state) {
        synchronized (this) {
            track(fromUrl).state = state;
        }
        if (cacheStatusListener != null) {
            cacheStatusListener.setStatus(fromUrl, state);
        }
    }

    public void setDownloaded(String fromUrl, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = track(fromUrl);
            item.available = downloaded;
            state = item.state;
        }
        if (cacheStatusListener != null) {
            cacheStatusListener.setStatus(fromUrl, state);
        }
    }

    public synchronized void setPath(String fromUrl, String path) {
        track(fromUrl).path = path;
    }

    public synchronized void setProgress(String fromUrl, int progress) {
        track(fromUrl).progress = progress;
    }

    /**
     * Takes over the other map's entries. An entry kept here stays only when it is downloaded and
     * the other's is not; when both are downloaded to different files, the file of the entry
     * replaced here is deleted and reported to mapListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), entry.getValue().copy());
            }
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            String fromUrl = entry.getKey();
            CacheItem theirs = entry.getValue();
            String orphan = null;
            synchronized (this) {
                CacheItem ours = items.get(fromUrl);
                if (ours != null && ours.available && !theirs.available) {
                    continue;
                }
                if (ours != null && ours.available && !ours.path.equals(theirs.path)) {
                    orphan = ours.path;
                }
                items.put(fromUrl, theirs);
            }
            if (orphan != null && orphan.length() > 0) {
                boolean deleted = new File(orphan).delete();
                if (mapListener != null) {
                    mapListener.onFileDeleted(fromUrl, orphan, deleted);
                }
            }
        }
    }

    /** Writes the entries as JSON. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                JSONObject object = new JSONObject();
                object.put("url", item.fileName);
                object.put("path", item.path);
                object.put("state", item.state.name());
                object.put("available", item.available);
                object.put("progress", item.progress);
                array.put(object);
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads what writeTo wrote into a new map without listeners. */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.track(object.getString("url"));
                item.path = object.optString("path");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.available = object.optBoolean("available");
                item.progress = object.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
