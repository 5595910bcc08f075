/*
 * Keeps one CacheItem per track URL in a concurrent map. Setters create a record on first use
 * through item(), while getters fall back to CacheItem.empty() and never add one, so isReady tells
 * whether a key has a record at all. State changes go to statusListener and file deletions to
 * deleteListener. write and read move the whole map to and from a JSON file, and mergeFrom
 * combines two maps.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records by URL, with the files of the downloaded tracks under the app's
 * audio_cache folder. A track that stops being downloaded loses its file.
 */
public class AudioCacheMap {
    /**
     * Told after setDownloaded(key, false) tried to delete a track's file, with whether the delete
     * worked.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Optional; when it is set, every setState call reports to it, even when the state did not
     * change.
     */
    public StatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the records of the other map that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Records are taken by reference, so afterwards both maps hold the same CacheItem objects;
        // a key already present here keeps this map's record.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Get-or-create: the only place new records appear, used by every setter and by read.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setDownloaded(String key, boolean downloaded) {
        // The record's path is needed here. Marking a track not downloaded deletes its file when
        // the path is non-empty and the file exists; marking it downloaded never touches the disk.
        CacheItem item = item(key);
        item.downloaded = downloaded;
        File file = new File(item.filePath);
        if (!downloaded && item.filePath.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            // The listener hears only about deletes that were tried, e.g. success false when the
            // file could not be removed.
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, item.filePath, deleted);
            }
        }
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public boolean isReady(String key) {
        // Only keys that already have a record count: a null key, or one that was only read
        // through getters, is not ready.
        return key != null && items.containsKey(key);
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public String getDirectory() {
        return new File(AndromoApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A file name of the URL's hash with the URL's extension, e.g. "1a2b3c.mp3".
     */
    public String generatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + extension).getPath();
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Saves the records to an app-private JSON file.
     */
    void write(Context context, String filename) throws IOException {
        // Each record becomes an object with downloaded, filePath, the state's name and progress,
        // which are exactly the fields read expects.
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded)
                        .put("filePath", item.filePath).put("state", item.state.name()).put("progress", item.progress));
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a file that write() saved; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file is missing. The callers treat
        // that as "no saved cache", not as an error.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                // Records are filled through item(), so every key in the file becomes a record. A
                // missing field fails the whole read.
                CacheItem item = map.item(key);
                item.downloaded = record.getBoolean("downloaded");
                item.filePath = record.getString("filePath");
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.progress = record.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // JSON errors and a state name that valueOf rejects both become an IOException that
            // names the file.
            throw new IOException(filename + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }
}
