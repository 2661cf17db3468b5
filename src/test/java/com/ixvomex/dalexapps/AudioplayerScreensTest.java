/*
 * Robolectric tests that run each of the six audio-player screens in SCREENS through the same
 * scenarios. Each scenario opens the screen and runs its playlist service by hand. It then taps
 * tracks whose metadata the shadow MediaMetadataRetriever supplies or fails on, and checks the
 * list, the dialogs, the toast and the stored error message. Every test loops over SCREENS, and
 * close destroys all opened screens after each test.
 */
package com.ixvomex.dalexapps;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Both jobs of the six audio-player screens, driven as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {
    /**
     * Prefix of the line that ends the live stream's info text on all but screen m4.
     */
    private static final String FILE = "File: https://media.dalexapps.example/";
    private static final String GENRE = "Genre: Jazz";
    /**
     * Screen, its playlist service, its track folder, its error-message field, what TrackInfoCallback
     * and ShowItemRunnable add.
     */
    private static final Object[][] SCREENS = {
        {Audioplayer_1582183348_67159a4347.class, Audioplayer_1582183348_67159a4347_PlaylistManager.class, "m2", "loadErrorMessage", "Year: 1999", FILE + "m2/live.mp3"},
        {Audioplayer_1582412939_b0d31034e5.class, Audioplayer_1582412939_b0d31034e5_PlaylistManager.class, "m3", "statusMessage", GENRE, FILE + "m3/live.mp3"},
        {Audioplayer_1582413844_971a30fce4.class, Audioplayer_1582413844_971a30fce4_PlaylistManager.class, "m4", "lastErrorMessage", GENRE, "Description: Live stream of screen 4"},
        {Audioplayer_1582415033_3ddac0e2fc.class, Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.class, "m5", "errorMessage", GENRE, FILE + "m5/live.mp3"},
        {Audioplayer_1601629486_ca48f79ab6.class, Audioplayer_1601629486_ca48f79ab6_PlaylistManager.class, "m6", "errorMessage", GENRE, FILE + "m6/live.mp3"},
        {Audioplayer_1621470042_fb84f9b623.class, Audioplayer_1621470042_fb84f9b623_PlaylistManager.class, "m7", "errorMessage", "Description: Cole Composer", FILE + "m7/live.mp3"},
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened is kept here, so close can destroy them even when a test fails
     * midway.
     */
    private final List<ActivityController<Activity>> opened = new ArrayList<>();

    /** Closes the screens, whose receivers would otherwise outlive the test. */
    @After
    public void close() {
        for (ActivityController<Activity> screen : opened) screen.destroy();
        opened.clear();
    }

    @SuppressWarnings("unchecked")
    private Activity open(Object[] screen) {
        // setup drives the activity to resumed. The playlist service must then be run by hand,
        // because the shadow application records started services without running them.
        opened.add(Robolectric.buildActivity((Class<Activity>) screen[0]).setup());
        runServices((Class<IntentService>) screen[1]);
        return opened.get(opened.size() - 1).get();
    }

    /** Runs the intents started for the playlist service, delivering its broadcasts; returns their actions. */
    private String runServices(Class<IntentService> service) {
        StringBuilder actions = new StringBuilder();
        // Idling first delivers what the screen posted, so the intents it started are queued
        // before the loop reads them.
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Keeps the action's last segment with a leading space, so a single load intent yields
            // " LOAD".
            actions.append(intent.getAction().replaceAll(".*\\.", " "));
            // Each intent gets a new service instance. The broadcasts it sends are delivered by
            // the idle that follows.
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            shadowOf(getMainLooper()).idle();
        }
        return actions.toString();
    }

    private static ListView list(Activity activity) {
        // The screen's ListView is taken to be the first child of the content view.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String path(Object[] screen, int track) {
        // For screen m2 and track 1 this gives /sdcard/Music/dalexapps/m2/track1.mp3, the key the
        // metadata shadow is primed with.
        return "/sdcard/Music/dalexapps/" + screen[2] + "/track" + track + ".mp3";
    }

    /** Taps a track: dialog 3 shows until the load ends; gives dialog 2, or null when none showed. */
    private static Dialog tap(Activity activity, int position) throws InterruptedException {
        // The click starts the tag lookup, which shows ProgressDialog 3 immediately.
        list(activity).performItemClick(null, position, position);
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Polls up to 2500 times, 2 ms apart (about five seconds), idling the main looper so the
        // lookup's result is delivered and dialog 3 removed.
        for (int i = 0; i < 2500 && shadowOf(activity).getDialogById(3) != null; i++) {
            Thread.sleep(2);
            shadowOf(getMainLooper()).idle();
        }
        assertNull(shadowOf(activity).getDialogById(3));
        // If the latest dialog is still the progress one, no info dialog followed, as happens when
        // the lookup fails.
        return ShadowDialog.getLatestDialog() == progress ? null : ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsThePlaylistExpandedFromItsArraysThenLoadsTheSavedOne() {
        for (Object[] screen : SCREENS) {
            ListView tracks = list(open(screen));
            // Three entries expanded from the screen's arrays: two tracks and the live stream.
            assertEquals(3, tracks.getCount());
            assertEquals("Track 1", tracks.getItemAtPosition(0));
            assertEquals("Live stream", tracks.getItemAtPosition(2));
            // Destroys the first screen so the reopened one starts from the saved playlist alone.
            close();
            // The next opening loads the file saved after expanding, and expands nothing.
            @SuppressWarnings("unchecked")
            ActivityController<Activity> again = Robolectric.buildActivity((Class<Activity>) screen[0]).setup();
            opened.add(again);
            @SuppressWarnings("unchecked")
            String actions = runServices((Class<IntentService>) screen[1]);
            // Only a single LOAD runs on reopening, showing that the saved playlist is used.
            // screen[2] labels which screen failed.
            assertEquals(screen[2].toString(), " LOAD", actions);
            assertEquals("Track 2", list(again.get()).getItemAtPosition(1));
        }
    }

    @Test
    public void tapShowsTheTagsOrTitleAndFileOrTheToast() throws Exception {
        for (Object[] screen : SCREENS) {
            // Track 1 gets every tag. Each screen shows a different extra field, which is checked
            // through screen[4].
            addMetadata(path(screen, 1), METADATA_KEY_ARTIST, "Ann Artist");
            addMetadata(path(screen, 1), METADATA_KEY_ALBUM, "Blue Album");
            addMetadata(path(screen, 1), METADATA_KEY_GENRE, "Jazz");
            addMetadata(path(screen, 1), METADATA_KEY_YEAR, "1999");
            addMetadata(path(screen, 1), METADATA_KEY_COMPOSER, "Cole Composer");
            // Loading track 2 throws, so tapping it must give the toast and no dialog.
            addException(toDataSource(path(screen, 2)), new IllegalArgumentException("no such file"));
            Activity activity = open(screen);

            AlertDialog info = (AlertDialog) tap(activity, 0);
            assertEquals("Track 1", shadowOf(info).getTitle().toString());
            String text = shadowOf(info).getMessage().toString();
            assertTrue(text, text.contains("Artist: Ann Artist") && text.contains("Album: Blue Album")
                    && text.contains(screen[4].toString()));

            info = (AlertDialog) tap(activity, 2);
            assertEquals("Live stream", shadowOf(info).getTitle().toString());
            text = shadowOf(info).getMessage().toString();
            // The live stream has no tags, so its labels are followed by empty values, and the
            // text ends with the file or description line.
            assertTrue(text, text.contains("Artist: \n") && text.contains("Album: \n") && text.endsWith(screen[5].toString()));

            assertNull(tap(activity, 1));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void onlyLoadErrorsMinusOneAndMinusThreeKeepTheirMessage() throws Exception {
        for (Object[] screen : SCREENS) {
            // Both failures are thrown by the shadow when the data source is set. The screen keeps
            // each exception's message in its error field.
            addException(toDataSource(path(screen, 1)), new IllegalArgumentException("gone"));
            addException(toDataSource(path(screen, 2)), new RuntimeException("setDataSource failed"));
            Activity activity = open(screen);
            // The field's name differs per screen, hence the reflective lookup by screen[3].
            Field message = activity.getClass().getDeclaredField(screen[3].toString());

            assertNull(tap(activity, 0));
            assertEquals("gone", message.get(activity));
            assertNull(tap(activity, 1));
            assertEquals("setDataSource failed", message.get(activity));
            // A track with no file fails with code -2, whose message the screen drops.
            Playlist playlist = (Playlist) ((Class<?>) screen[1]).getDeclaredMethod(
                    screen[2].equals("m3") ? "getSharedPlaylist" : "getCurrentPlaylist").invoke(null);
            playlist.tracks.get(2).path = "";
            assertNull(tap(activity, 2));
            // The message from the previous failure remains, so the -2 failure left the field
            // untouched.
            assertEquals("setDataSource failed", message.get(activity));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
