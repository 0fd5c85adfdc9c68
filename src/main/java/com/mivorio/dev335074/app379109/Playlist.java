package com.mivorio.dev335074.app379109;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A station's list of tracks, with the current track and the repeat and shuffle modes that decide
 * which track comes next. The id is the class name of the screen that owns the list; the title is
 * its key, whose first part names the asset folder.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the current one has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String album;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The service's state, copied here so that the rows can show it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The order in which shuffle plays the tracks, made when first needed. */
    private List<Integer> shuffleOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        int slash = title != null ? title.indexOf('/') : -1;
        this.folder = slash > 0 ? title.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The uri of a track, which is also its key in the cache. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same station's list, possibly another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very list object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track: with ONE_TRACK an ended track plays again, with ALL_TRACKS the end
     * wraps to the start, and with OFF there is nothing after the last track.
     *
     * @return false when there is no next track; the current one is then left as it is.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && mode == AdvanceMode.AUTOMATIC && currentIndex != -1) {
            return true;
        }
        List<Integer> order = getOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one, in the same order as advance; at the first
     * track ALL_TRACKS wraps to the last, the other modes stay.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = getOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
    }

    private List<Integer> getOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            Collections.shuffle(order);
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /**
     * Whether the station's tracks name playlist files, which only the PlaylistManager can
     * resolve, on its own thread; other lists are built in place. Reads only the resources.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to set up: a playlist keeps no state outside itself.
     */
    public static boolean ensureInitialized() {
        return true;
    }

    /**
     * Builds a playlist: on a screen from its four resource arrays, or in the PlaylistManager from
     * the arrays it reads, resolving the playlist files they name.
     */
    public static class PlaylistExpander {
        /** The stream server that track files beginning with "/" are read from. */
        private static volatile String streamServer = "";

        public String key;
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String description;
        public String author;
        public String imageUrl;
        public String album;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
            streamServer = context.getString(R.string.stream_server);
        }

        public PlaylistExpander(String id, String key) {
            this.id = id;
            this.key = key;
        }

        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /**
         * Adds one track for each entry of the arrays, in their order. A playlist file is fetched
         * and replaced by the stream it names; one that can't be read fails the expansion.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            for (int i = 0; i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.parse(i < types.length ? types[i] : null);
                String uri = files[i].startsWith("/") ? streamServer + files[i] : files[i];
                if (type == AudioItem.Type.PLAYLIST) {
                    uri = readStreamUri(uri);
                    type = AudioItem.Type.STREAM;
                    if (uri == null) {
                        state = PlaylistLoader.LoadState.FAILED;
                        break;
                    }
                }
                items.add(new AudioItem(i < titles.length ? titles[i] : null, uri,
                        i < descriptions.length ? descriptions[i] : null, type));
            }
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.FINISHED;
            }
            return this;
        }

        /** The first address in a .m3u or .pls file, or null when it can't be read. */
        private String readStreamUri(String playlistUri) {
            try {
                HttpURLConnection connection = HttpUtils.openConnection(playlistUri, null, null, 10000, 10000);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                        line = line.trim().replaceFirst("^File\\d+=", "");
                        if (line.startsWith("http://") || line.startsWith("https://")) {
                            return line;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, key, new ArrayList<>(items));
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files, and loads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state == LoadState.RUNNING; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (state != LoadState.RUNNING) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(filename + " is not a playlist", e);
            }
            state = LoadState.FINISHED;
        }

        /** The loaded playlist. */
        public Playlist createPlaylist(Context context) {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("uri", null),
                            o.optString("description", null), AudioItem.Type.parse(o.optString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.album = json.optString("album", null);
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                return null;
            }
        }

        /** Writes the playlist and the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("album", playlist.album);
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                o.put("items", array);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.FINISHED;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
