/*
 * Holds a playlist in memory and moves it to and from a properties file. The file has id, name,
 * eleven metadata fields under the keys of METADATA, a tracks count and four keys per track, named
 * by index. PlaylistLoader and PlaylistExpander each keep a state moved by compareAndSet from
 * PENDING to RUNNING and then to DONE (or FAILED, in the loader). So each run happens once, and a
 * concurrent cancel that sets CANCELLED is not overwritten. metadata and setMetadata must keep the
 * order of METADATA, since fields are matched by index.
 */
package com.ixvomex.dalexapps;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, name, metadata and tracks. PlaylistLoader reads and writes it as a file in
 * the app's files dir; PlaylistExpander builds it from four string arrays.
 */
public class Playlist {
    /**
     * The keys of the metadata fields in a playlist file, in the order metadata(p) gives them.
     */
    private static final String[] METADATA = {"description", "author", "category", "artwork",
            "basePath", "album", "artist", "properties", "path", "source", "kind"};

    public final String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String basePath;
    public String album;
    public String artist;
    public String properties;
    public String path;
    public String source;
    public String kind;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private static String[] metadata(Playlist p) {
        return new String[] {p.description, p.author, p.category, p.artwork, p.basePath, p.album,
                p.artist, p.properties, p.path, p.source, p.kind};
    }

    /**
     * Index for index with metadata(p) and METADATA; a new field has to go in at the same place in
     * all three.
     */
    private void setMetadata(String[] metadata) {
        description = metadata[0];
        author = metadata[1];
        category = metadata[2];
        artwork = metadata[3];
        basePath = metadata[4];
        album = metadata[5];
        artist = metadata[6];
        properties = metadata[7];
        path = metadata[8];
        source = metadata[9];
        kind = metadata[10];
    }

    /**
     * Reads a playlist file (load, then toPlaylist) or writes one (save), with the time it was
     * saved. A cancel sets state to CANCELLED from another thread; a load that is running then
     * ends without changing it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The updater lets state stay a plain public volatile field while still changing
         * atomically.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in epoch milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it is
         * not a playlist file.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader runs once: when state is no longer PENDING, including after a cancel, load
            // returns without reading anything.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING))
                return;
            try (InputStream in = context.openFileInput(filename)) {
                Properties file = new Properties();
                file.load(in);
                // A file without a timestamp makes parseLong(null) throw NumberFormatException,
                // which is reported as not a playlist file.
                timestamp = Long.parseLong(file.getProperty("timestamp"));
                playlist = read(file);
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (NumberFormatException e) {
                throw new IOException(filename + " is not a playlist file", e);
            } finally {
                // Moves to FAILED only while still RUNNING, so after DONE or a cancel this changes
                // nothing.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
            }
        }

        /**
         * Writes the playlist given to the constructor, saved now. A cancel does not stop it.
         */
        public void save(Context context, String filename) throws IOException {
            // The result is not checked. A loader that is already DONE or CANCELLED still writes
            // the file; only a PENDING one changes state.
            STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken before writing and kept in the loader as well as in the file.
                timestamp = System.currentTimeMillis();
                Properties file = write(playlist);
                file.setProperty("timestamp", Long.toString(timestamp));
                file.store(out, null);
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } finally {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
            }
        }

        /**
         * The context is not used. Before a successful load this returns the constructor's
         * playlist, or null for the no-argument constructor.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static Properties write(Playlist playlist) {
            Properties file = new Properties();
            put(file, "id", playlist.id);
            put(file, "name", playlist.name);
            String[] metadata = metadata(playlist);
            for (int i = 0; i < METADATA.length; i++)
                put(file, METADATA[i], metadata[i]);
            // The count tells read how many indexed tracks to expect; for two tracks the keys run
            // track.0.* and track.1.*.
            file.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem track = playlist.tracks.get(i);
                put(file, "track." + i + ".title", track.title);
                put(file, "track." + i + ".path", track.path);
                put(file, "track." + i + ".description", track.description);
                put(file, "track." + i + ".type", track.type);
            }
            return file;
        }

        private static void put(Properties file, String key, String value) {
            // Null values are left out, and read gets null back for a missing key, so a null
            // survives the round trip.
            if (value != null)
                file.setProperty(key, value);
        }

        private static Playlist read(Properties file) {
            Playlist playlist = new Playlist(file.getProperty("id"), file.getProperty("name"));
            String[] metadata = new String[METADATA.length];
            for (int i = 0; i < METADATA.length; i++)
                metadata[i] = file.getProperty(METADATA[i]);
            playlist.setMetadata(metadata);
            // A missing tracks key also throws NumberFormatException, which load turns into an
            // IOException.
            int count = Integer.parseInt(file.getProperty("tracks"));
            for (int i = 0; i < count; i++)
                playlist.tracks.add(new AudioItem(file.getProperty("track." + i + ".title"),
                        file.getProperty("track." + i + ".path"),
                        file.getProperty("track." + i + ".description"),
                        file.getProperty("track." + i + ".type")));
            return playlist;
        }
    }

    /**
     * Builds a playlist from an id, a name, the metadata set on it and one track for each entry of
     * four arrays. cancel() may come from another thread while expand() runs.
     */
    public static class PlaylistExpander extends Playlist {
        private static final AtomicReferenceFieldUpdater<PlaylistExpander, PlaylistLoader.LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, PlaylistLoader.LoaderState.class, "state");

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Adds a track for each file: its title, the file as path, its description and type.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // expand runs once; a later call, or a call after cancel, returns this unchanged.
            if (STATE.compareAndSet(this, PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING)) {
                // Cancellation is checked before each track, so a cancel keeps the tracks added so
                // far.
                for (int i = 0; i < files.length && !isCancelled(); i++)
                    tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
                // After a cancel this fails and the state stays CANCELLED.
                STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.DONE);
            }
            return this;
        }

        private static String at(String[] array, int i) {
            // Shorter arrays give null: with three files and two titles, the third track has a
            // null title.
            return i < array.length ? array[i] : null;
        }

        /**
         * Copies id, name, metadata and the track references into a plain Playlist, so later
         * changes to the expander's own list do not reach it.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.setMetadata(metadata(this));
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            // Set without compareAndSet, so a cancel after DONE also turns the state to CANCELLED.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
