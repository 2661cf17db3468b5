/*
 * Runs one set of tests over all seven playlist services; each Manager row binds that service's
 * static queries by method reference, so the same checks apply whatever each service calls them.
 * setUp clears the shared current playlist and registers a local receiver for the service's five
 * broadcasts. It also puts a listener on the service's preferences file that logs each stored
 * status together with what the expanding, loading and saving queries answer at that moment. Tests
 * send intents through run, which builds a fresh service, handles one intent, drains the main
 * looper and destroys the service. The tests then compare broadcasts, the current playlist and the
 * logged status sequence. The listener can also deliver a CANCEL into the running job when a
 * chosen status is written, which is how cancellation is tested mid-job.
 */
package com.ixvomex.dalexapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The jobs of the seven playlist services, each started by intent as its screen starts it, run
 * over every service with its own action prefix and static names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras prefix shared by six services; the Audioplayer_1601629486_ca48f79ab6 row passes its
     * own prefix instead.
     */
    private static final String IX = "com.ixvomex.dalexapps.PlaylistManager.extra.";
    /**
     * Public Playlist fields set and read by reflection; save and load must carry all of them,
     * while EXPAND keeps only the subset each row names.
     */
    private static final String[] METADATA = {"description", "author", "category", "artwork",
            "basePath", "album", "artist", "properties", "path", "source", "kind"};
    /**
     * Order matters: index 0 holds paths, 1 titles, 2 descriptions and 3 types, as the expand test
     * pairs them when it builds the expected track lines.
     */
    private static final String[] ARRAYS = {"files", "titles", "descriptions", "track_types"};

    /**
     * A service, its extras prefix, the screen whose track arrays it expands, the fields its
     * EXPAND copies, then its getActionPrefix, status, current-playlist, load-intent and
     * expanding, loading and saving queries.
     */
    static class Manager {
        Class<? extends IntentService> service;
        String extra, screen, copied;
        Supplier<String> prefix;
        Function<ContextWrapper, PlaylistStatus> status;
        Supplier<Playlist> current;
        Consumer<Playlist> setCurrent;
        BiFunction<Context, String, Intent> loadIntent;
        /**
         * Rows differ in which query they bind, for example isLoading in one and
         * isLoadingOrExpanding in another, so the logged letters pin down what each must answer.
         */
        Predicate<ContextWrapper> expanding, loading, saving;

        /**
         * Gives each parameterized run the service's simple name through the name pattern "{0}".
         */
        public String toString() {
            return service.getSimpleName();
        }
    }

    private static Object[] row(Class<? extends IntentService> service, String extra, String screen,
            String copied, Supplier<String> prefix, Function<ContextWrapper, PlaylistStatus> status,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent,
            BiFunction<Context, String, Intent> loadIntent, Predicate<ContextWrapper> expanding,
            Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
        Manager m = new Manager();
        m.service = service;
        m.extra = extra;
        m.screen = screen;
        m.copied = copied;
        m.prefix = prefix;
        m.status = status;
        m.current = current;
        m.setCurrent = setCurrent;
        m.loadIntent = loadIntent;
        m.expanding = expanding;
        m.loading = loading;
        m.saving = saving;
        // Wrapped in a one-element array because the runner passes each array's elements as
        // constructor arguments.
        return new Object[] {m};
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each copied string lists, separated by spaces, the fields that row's EXPAND must carry
        // over; their order within it doesn't matter.
        return Arrays.asList(
                row(Audioplayer_1582095668_17b8a00285_PlaylistManager.class, IX, "1582183348_67159a4347",
                        "basePath album artist artwork",
                        Audioplayer_1582095668_17b8a00285_PlaylistManager::getActionPrefix,
                        Audioplayer_1582095668_17b8a00285_PlaylistManager::getStatus,
                        Audioplayer_1582095668_17b8a00285_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1582095668_17b8a00285_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1582095668_17b8a00285_PlaylistManager::createLoadIntent,
                        Audioplayer_1582095668_17b8a00285_PlaylistManager::isExpanding,
                        Audioplayer_1582095668_17b8a00285_PlaylistManager::isLoading,
                        Audioplayer_1582095668_17b8a00285_PlaylistManager::isBusy),
                row(Audioplayer_1582183348_67159a4347_PlaylistManager.class, IX, "1582183348_67159a4347",
                        "description artwork author category",
                        Audioplayer_1582183348_67159a4347_PlaylistManager::getActionPrefix,
                        Audioplayer_1582183348_67159a4347_PlaylistManager::readStatus,
                        Audioplayer_1582183348_67159a4347_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1582183348_67159a4347_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1582183348_67159a4347_PlaylistManager::createLoadIntent,
                        Audioplayer_1582183348_67159a4347_PlaylistManager::isExpanding,
                        Audioplayer_1582183348_67159a4347_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1582183348_67159a4347_PlaylistManager::isSavingOrExpanding),
                row(Audioplayer_1582412939_b0d31034e5_PlaylistManager.class, IX, "1582412939_b0d31034e5",
                        "description author category artwork",
                        Audioplayer_1582412939_b0d31034e5_PlaylistManager::getActionPrefix,
                        Audioplayer_1582412939_b0d31034e5_PlaylistManager::readStatus,
                        Audioplayer_1582412939_b0d31034e5_PlaylistManager::getSharedPlaylist,
                        Audioplayer_1582412939_b0d31034e5_PlaylistManager::setSharedPlaylist,
                        Audioplayer_1582412939_b0d31034e5_PlaylistManager::createLoadIntent,
                        Audioplayer_1582412939_b0d31034e5_PlaylistManager::isExpanding,
                        Audioplayer_1582412939_b0d31034e5_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1582412939_b0d31034e5_PlaylistManager::isSavingOrExpanding),
                row(Audioplayer_1582413844_971a30fce4_PlaylistManager.class, IX, "1582413844_971a30fce4",
                        "description author category artwork",
                        Audioplayer_1582413844_971a30fce4_PlaylistManager::getActionPrefix,
                        Audioplayer_1582413844_971a30fce4_PlaylistManager::getStatus,
                        Audioplayer_1582413844_971a30fce4_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1582413844_971a30fce4_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1582413844_971a30fce4_PlaylistManager::loadIntent,
                        Audioplayer_1582413844_971a30fce4_PlaylistManager::isExpanding,
                        Audioplayer_1582413844_971a30fce4_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1582413844_971a30fce4_PlaylistManager::isSavingOrExpanding),
                row(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.class, IX, "1582415033_3ddac0e2fc",
                        "description artwork author category",
                        Audioplayer_1582415033_3ddac0e2fc_PlaylistManager::getActionPrefix,
                        Audioplayer_1582415033_3ddac0e2fc_PlaylistManager::readStatus,
                        Audioplayer_1582415033_3ddac0e2fc_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1582415033_3ddac0e2fc_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1582415033_3ddac0e2fc_PlaylistManager::createLoadIntent,
                        Audioplayer_1582415033_3ddac0e2fc_PlaylistManager::isExpanding,
                        Audioplayer_1582415033_3ddac0e2fc_PlaylistManager::isLoading,
                        Audioplayer_1582415033_3ddac0e2fc_PlaylistManager::isSaving),
                row(Audioplayer_1601629486_ca48f79ab6_PlaylistManager.class,
                        "com.example.audioplayer.PlaylistManager.extra.", "1601629486_ca48f79ab6",
                        "description artwork category properties",
                        Audioplayer_1601629486_ca48f79ab6_PlaylistManager::getActionPrefix,
                        Audioplayer_1601629486_ca48f79ab6_PlaylistManager::readStatus,
                        Audioplayer_1601629486_ca48f79ab6_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1601629486_ca48f79ab6_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1601629486_ca48f79ab6_PlaylistManager::createLoadIntent,
                        Audioplayer_1601629486_ca48f79ab6_PlaylistManager::isExpanding,
                        Audioplayer_1601629486_ca48f79ab6_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1601629486_ca48f79ab6_PlaylistManager::isSavingOrExpanding),
                row(Audioplayer_1621470042_fb84f9b623_PlaylistManager.class, IX, "1621470042_fb84f9b623",
                        "source description kind",
                        Audioplayer_1621470042_fb84f9b623_PlaylistManager::getActionPrefix,
                        Audioplayer_1621470042_fb84f9b623_PlaylistManager::readStatus,
                        Audioplayer_1621470042_fb84f9b623_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1621470042_fb84f9b623_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1621470042_fb84f9b623_PlaylistManager::newLoadIntent,
                        Audioplayer_1621470042_fb84f9b623_PlaylistManager::isExpanding,
                        Audioplayer_1621470042_fb84f9b623_PlaylistManager::isLoading,
                        Audioplayer_1621470042_fb84f9b623_PlaylistManager::isSaving));
    }

    private final Manager m;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received during the latest run call only, since run clears the list first.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each stored status as it is written, with E, L and S where the expanding, loading and saving
     * queries then answer true.
     */
    private final StringBuilder statuses = new StringBuilder();
    /**
     * Held in a field because SharedPreferences keeps registered listeners weakly, so a lambda
     * referenced nowhere else could be collected and stop logging.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Set by run, so the listener can deliver CANCEL to the instance whose job is running.
     */
    private IntentService service;
    /**
     * Status whose write triggers CANCEL; left null, no cancel is ever sent.
     */
    private PlaylistStatus cancelAt;

    public PlaylistManagerTest(Manager m) {
        this.m = m;
    }

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared to keep one test's playlist out of the
        // next.
        m.setCurrent.accept(null);
        String prefix = m.prefix.get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        // Harmless for broadcasts without categories and needed for any that carry the default
        // one, since every category on an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // A CANCEL sent as the chosen status is stored reaches the job while it runs.
        listener = (prefs, key) -> {
            // Runs on every write to the file, whatever the key, so one entry is logged per write;
            // a save logs "SAVING:S SAVED: ".
            PlaylistStatus status = m.status.apply(app);
            statuses.append(status).append(':').append(m.expanding.test(app) ? "E" : "")
                    .append(m.loading.test(app) ? "L" : "").append(m.saving.test(app) ? "S" : "").append(' ');
            // Calling onStartCommand on the live instance with start id 2 hands CANCEL to the job
            // already running; building a second service would only create a new instance.
            if (status == cancelAt)
                service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        };
        // The preferences file is named by the action prefix minus its trailing dot, so a prefix
        // "a.b." opens the file "a.b".
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    private Intent intent(String action, String filename) {
        // Covers SAVE, EXPAND and raw LOAD; ordinary loads use the row's own load-intent builder
        // instead.
        return new Intent(m.prefix.get() + "action." + action).putExtra(m.extra + "FILENAME", filename);
    }

    /**
     * Runs one intent through a new service instance and gives the first broadcast it sent.
     */
    private Intent run(Intent intent) {
        // Cleared so that received.get(0) is this intent's first broadcast and size checks count
        // only this run.
        received.clear();
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(m.service, intent).create();
        service = controller.get();
        // handleIntent runs onHandleIntent on the test thread and returns when the job ends.
        controller.handleIntent();
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver sees
        // nothing until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Each run uses a new instance, so anything a later run depends on must persist in statics
        // or preferences.
        controller.destroy();
        // A null result makes assertBroadcast throw NullPointerException, which fails the test.
        return received.isEmpty() ? null : received.get(0);
    }

    private void assertBroadcast(Intent broadcast, String name, PlaylistStatus status) {
        assertEquals(m.prefix.get() + "broadcast." + name, broadcast.getAction());
        // A null status skips the STATUS extra check, for broadcasts where only the action is
        // asserted.
        if (status != null)
            assertEquals(status.name(), broadcast.getStringExtra(m.extra + "STATUS"));
    }

    /**
     * StringBuilder appends a null as "null", so a track saved with no description must come back
     * with a null description, not an empty one.
     */
    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (AudioItem track : playlist.tracks)
            text.append(track.title).append('|').append(track.path).append('|').append(track.description)
                    .append('|').append(track.type).append('\n');
        return text.toString();
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() throws Exception {
        // Each field gets its own name plus "!", so fields swapped on the way through would fail
        // the comparison.
        Playlist playlist = new Playlist("p1", "Mix");
        for (String field : METADATA)
            Playlist.class.getField(field).set(playlist, field + "!");
        playlist.tracks.add(new AudioItem("One", "one.mp3", null, "audio"));
        m.setCurrent.accept(playlist);
        assertBroadcast(run(intent("SAVE", "mix")), "PLAYLIST_SAVED", null);
        // Cleared so that the load must rebuild the playlist from the saved file, not return the
        // object still in memory.
        m.setCurrent.accept(null);
        Intent loaded = run(m.loadIntent.apply(app, "mix"));
        assertBroadcast(loaded, "PLAYLIST_LOADED", null);
        assertEquals("p1", loaded.getStringExtra(m.extra + "PLAYLIST_ID"));
        Playlist back = m.current.get();
        assertEquals("Mix", back.name);
        for (String field : METADATA)
            assertEquals(field + "!", Playlist.class.getField(field).get(back));
        assertEquals(tracks(playlist), tracks(back));
        // Each job writes its working status, during which only its own query is true, then its
        // outcome, after which all three are false.
        assertEquals("SAVING:S SAVED: LOADING:L FRESH: ", statuses.toString());
    }

    @Test
    public void expandBuildsTheTracksKeepsTheMetadataAndSaves() throws Exception {
        Playlist playlist = new Playlist("p2", "Screen");
        // Only this row's copied fields are given values, so the check below proves EXPAND carried
        // exactly those over.
        String[] copied = m.copied.split(" ");
        for (String field : copied)
            Playlist.class.getField(field).set(playlist, field + "!");
        m.setCurrent.accept(playlist);
        // This extra makes one job expand and then save, so two broadcasts follow in that order.
        Intent expand = intent("EXPAND", "screen").putExtra(m.extra + "SAVE_AFTER_EXPANDING", true);
        String[][] arrays = new String[4][];
        for (int i = 0; i < 4; i++) {
            // For a screen such as 1582183348_67159a4347 this looks up
            // Audioplayer_1582183348_67159a4347_files and the other three arrays.
            int id = app.getResources().getIdentifier("Audioplayer_" + m.screen + "_" + ARRAYS[i], "array", app.getPackageName());
            expand.putExtra(m.extra + ARRAYS[i].toUpperCase() + "_RES_ID", id);
            arrays[i] = app.getResources().getStringArray(id);
        }
        assertBroadcast(run(expand), "PLAYLIST_EXPANDED", null);
        assertEquals("p2", received.get(0).getStringExtra(m.extra + "PLAYLIST_ID"));
        assertBroadcast(received.get(1), "PLAYLIST_SAVED", null);
        Playlist expanded = m.current.get();
        // The expanded playlist must be the very object handed to AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals("Screen", expanded.name);
        for (String field : copied)
            assertEquals(field + "!", Playlist.class.getField(field).get(expanded));
        StringBuilder want = new StringBuilder();
        // Track j takes index j of every array, and the number of tracks follows the files array.
        for (int j = 0; j < arrays[0].length; j++)
            want.append(arrays[1][j]).append('|').append(arrays[0][j]).append('|').append(arrays[2][j])
                    .append('|').append(arrays[3][j]).append('\n');
        assertEquals(want.toString(), tracks(expanded));
        m.setCurrent.accept(null);
        // Reloads the file written by the save that followed the expand, so saved tracks must
        // match the expanded ones line for line.
        run(m.loadIntent.apply(app, "screen"));
        assertEquals(want.toString(), tracks(m.current.get()));
        // While EXPANDING is stored, all three queries must answer true, even in rows that bind a
        // plain isLoading or isSaving.
        assertEquals("EXPANDING:ELS EXPANDED: SAVING:S SAVED: LOADING:L FRESH: ", statuses.toString());
    }

    @Test
    public void loadReportsNotFoundStaleUnreadableAndEmptyName() throws Exception {
        // A name never saved yields NOT_FOUND.
        assertBroadcast(run(m.loadIntent.apply(app, "none")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        Playlist playlist = new Playlist("p3", "Old");
        m.setCurrent.accept(playlist);
        run(intent("SAVE", "old"));
        // The sleep ensures the file is more than 1 ms old when the 1 ms maximum age below is
        // checked, giving STALE.
        Thread.sleep(5);
        // Built by hand because the row's load-intent builder offers no age extra.
        Intent stale = intent("LOAD", "old").putExtra(m.extra + "MAX_AGE_MILLISECS", 1L);
        assertBroadcast(run(stale), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // The service is expected to find "bad" in the app's private files, where it reads and
        // writes playlists under their names.
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write("not a playlist".getBytes());
        }
        assertBroadcast(run(m.loadIntent.apply(app, "bad")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // An empty name reports through ERROR rather than PLAYLIST_NOT_LOADED.
        assertBroadcast(run(m.loadIntent.apply(app, "")), "ERROR", PlaylistStatus.ERROR_LOADING);
        // Failed loads leave the current playlist untouched, and the last failure's status stays
        // stored.
        assertSame(playlist, m.current.get());
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistReportErrors() {
        // setUp cleared the current playlist, so neither job has anything to expand or save.
        assertBroadcast(run(intent("EXPAND", "x")), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertBroadcast(run(intent("SAVE", "x")), "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelWhileLoadingOrExpandingDropsTheResult() {
        Playlist playlist = new Playlist("p4", "Kept");
        m.setCurrent.accept(playlist);
        run(intent("SAVE", "kept"));
        // CANCEL arrives when FRESH is written, after the file is read but before the result is
        // kept; the load must then drop it and send only the CANCELLED_LOADING error.
        cancelAt = PlaylistStatus.FRESH;
        assertBroadcast(run(m.loadIntent.apply(app, "kept")), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(1, received.size());
        assertSame(playlist, m.current.get());
        cancelAt = PlaylistStatus.EXPANDING;
        // No filename or array ids are given; cancelling as soon as EXPANDING is stored must stop
        // the job before any PLAYLIST_EXPANDED broadcast.
        assertBroadcast(run(intent("EXPAND", null)), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(1, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
        assertSame(playlist, m.current.get());
    }
}
