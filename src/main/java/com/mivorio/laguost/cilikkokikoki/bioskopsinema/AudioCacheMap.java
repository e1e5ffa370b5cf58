/*
 * Keeps one cache file's entries in a concurrent map keyed by track uri; obtain creates an entry
 * on its first write. The entries convert to and from a JSON object whose keys are uris and whose
 * values hold cached, path, state and size. read builds a map with no listener from a file, and
 * write goes through a temporary file and a rename. Only setItemStatus reports to
 * cacheStatusListener; the other setters change entries silently.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.net.Uri;
import android.os.Environment;

import com.mivorio.laguost.cilikkokikoki.bioskopsinema.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by track uri. Downloaded files go to a folder in shared
 * storage. Each status change is told to cacheStatusListener.
 */
public class AudioCacheMap {
    interface Listener {
        void onDeleteResult(String key, String directory, boolean result);
    }

    /** A map that stands for "no cache"; nothing listens to it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    Listener listener;
    CacheStatusListener.Callback cacheStatusListener;
    /**
     * A ConcurrentHashMap rejects null keys and values, so every key passed to obtain or the
     * setters must be non-null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry is marked cached and names its file. */
    boolean hasFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.isCached && item.filePath.length() > 0;
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A missing entry gives a new empty item on each call, so changes made to it are not
        // stored; use the setters, which go through obtain.
        return item != null ? item : CacheItem.empty();
    }

    CacheState getItemStatus(String key) {
        return getItem(key).state;
    }

    void setItemStatus(String key, CacheState state) {
        CacheItem item = obtain(key);
        // The listener hears only real changes, so setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            // Read into a local once, so the null check and the call both see the same listener.
            CacheStatusListener.Callback callback = cacheStatusListener;
            if (callback != null) {
                callback.onStatusChanged(key, state);
            }
        }
    }

    void setItemFlag(String key, boolean cached) {
        obtain(key).isCached = cached;
    }

    void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    void setItemPath(String key, String path) {
        // A null path is stored as empty, which hasFile treats as having no file.
        obtain(key).filePath = path != null ? path : "";
    }

    String getItemPath(String key) {
        return getItem(key).filePath;
    }

    /** A path in the cache folder, named after the uri's last segment and made unique by its hash. */
    String createItemPath(String key) {
        // For a uri ending in /b%20c.mp3 the decoded last segment is "b c.mp3", which becomes
        // "b_c.mp3". The hex hashCode prefix keeps two uris with the same file name apart unless
        // their hashes collide. A uri with no path gives an empty name part.
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "bioskopsinema").getPath();
    }

    /** Takes in the entries of other that this map does not have. */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Entries already here win. The other map's items are shared rather than copied, so
            // later changes made through either map show in both.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Reads a cache file; a missing one is a FileNotFoundException. */
    static AudioCacheMap read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // Every entry needs all four fields with the right types; otherwise a getter throws
            // JSONException and the whole file is rejected.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.obtain(key);
                item.isCached = entry.getBoolean("cached");
                item.filePath = entry.getString("path");
                item.state = CacheState.valueOf(entry.getString("state"));
                item.size = entry.getInt("size");
            }
        } catch (JSONException e) {
            throw new IOException("Not a cache file: " + file, e);
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for a state name the enum lacks, and that
            // also makes the file unreadable.
            throw new IOException("Not a cache file: " + file, e);
        }
        return map;
    }

    /** Writes the map through a temporary file, so a failed write leaves the old file whole. */
    void write(File file) throws IOException {
        byte[] data;
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("cached", item.isCached).put("path", item.filePath)
                        .put("state", item.state.name()).put("size", item.size));
            }
            // The JSON is built fully in memory first, so a JSONException leaves the file
            // untouched.
            data = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException("Cache can't be written", e);
        }
        File temporary = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temporary);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // If the rename fails, the temporary file keeps the new data and the old file keeps its
        // content.
        if (!temporary.renameTo(file)) {
            throw new IOException("Can't replace " + file);
        }
    }
}
