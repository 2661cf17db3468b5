/*
 * Drives the launcher activity and the store link under Robolectric. The tests check the grid's
 * shape, which activity or store address each entry starts, and how the link falls back when an
 * address cannot be opened. Each test builds MainActivity fresh, takes its grid as the first child
 * of the content view, taps entries and reads the next started activity from a shadow. The store
 * choice lives in the static MarketLauncher.store. resetStore therefore has to put it back after
 * every test, or a test that picks another store would change what the next one sees.
 */
package com.ixvomex.dalexapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Store-link intents are started from this application context, so startedBy reads them from
     * its shadow rather than from an activity's.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        // Needed because store is static and outlives each test instance; GOOGLE_PLAY is the store
        // the tests assume when they start.
        MarketLauncher.store = MarketLauncher.GOOGLE_PLAY;
    }

    private static RecyclerView grid(Activity activity) {
        // Assumes the launcher sets the grid as the sole content view, so a wrapping layout would
        // make this cast fail.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TextView entry(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition gives null for positions not laid out, so the tests
        // rely on every entry being bound after setup.
        return (TextView) grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Gives null when the tap started nothing, as when the store link ends in a toast.
     */
    private Intent startedBy(Runnable tap) {
        tap.run();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listsTheScreensAndTheStoreLinkAndOpensEach() {
        // setup() takes the activity through create, start, resume and visible, so the grid is
        // laid out before its holders are read.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = grid(launcher);
        // The entries are the screens of MainActivity.SCREENS followed by the store entry, which
        // the checks below expect at position 6.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            entry(grid, i).performClick();
            // Screen entries start from the activity, so their intents sit on the activity's
            // shadow, not the application's.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
        assertEquals("Rate this app", entry(grid, 6).getText().toString());
        entry(grid, 6).performClick();
        // Under the default store, the entry's intent carries the market URI for this package as
        // its data.
        assertEquals(Uri.parse("market://details?id=com.ixvomex.dalexapps"),
                shadowOf(launcher).getNextStartedActivity().getData());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xhdpi")
    public void tabletGridWidensItsColumns() {
        // The qualifiers give a 1280dp-wide xhdpi screen, so the span is computed from a much
        // wider width than the default.
        RecyclerView grid = grid(Robolectric.buildActivity(MainActivity.class).setup().get());
        // 2560px wide at 1280dp: a cell of 640px, the screen width over two, needs four columns.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Attached again, it widens from the base count, not from the four it has now.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and adding the grid runs its detach and attach handling once more.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void gridDropsItsAdapterWhenDetached() {
        RecyclerView grid = grid(Robolectric.buildActivity(MainActivity.class).setup().get());
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }

    @Test
    public void storeLinkFallsBackToTheWebThenToAToast() {
        final Googleplay_1621470061_64738d727e link = new Googleplay_1621470061_64738d727e();
        // With this on, startActivity throws when no activity resolves the intent, so the link's
        // fallbacks run instead of every intent being recorded as started.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.ixvomex.dalexapps"));
        ResolveInfo browser = new ResolveInfo();
        // A made-up browser activity is resolved only for the web address, so the market URI still
        // fails and the link must fall back to the web.
        browser.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("browser", "Browser"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), startedBy(() -> link.runIntent(app)).getData());

        // Under AMAZON neither its app URI nor its web address resolves yet, so nothing starts and
        // the unable_to_open_market_link toast is shown.
        MarketLauncher.store = MarketLauncher.AMAZON;
        assertNull(startedBy(() -> link.runIntent(app)));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // Once this store's web address resolves as well, the second fallback succeeds.
        web.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ixvomex.dalexapps"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), startedBy(() -> link.runIntent(app)).getData());
    }

    @Test
    public void otherStoresGetTheirOwnLinks() {
        // Without checkActivities every intent counts as started, so each store's first URI is the
        // one recorded.
        Googleplay_1621470061_64738d727e link = new Googleplay_1621470061_64738d727e();
        MarketLauncher.store = MarketLauncher.AMAZON;
        assertEquals(Uri.parse("amzn://apps/android?p=com.ixvomex.dalexapps"), startedBy(() -> link.runIntent(app)).getData());
        MarketLauncher.store = MarketLauncher.ALTERNATIVE;
        assertEquals(Uri.parse("https://f-droid.org/packages/com.ixvomex.dalexapps/"),
                startedBy(() -> link.runIntent(app)).getData());
        // Without an app id no store link can be made.
        assertEquals("", MarketLauncher.extractAppId("store/apps/collection/topselling"));
        // An empty app id makes getAlternativeStoreUrl give null rather than a link without an id.
        assertNull(MarketLauncher.getAlternativeStoreUrl(app, "store/apps/collection/topselling"));
    }
}
