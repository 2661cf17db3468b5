/*
 * Walks through the app and prints what it shows instead of asserting anything, steered by the
 * entry and track system properties. Tapping an entry either starts a store intent, told apart by
 * having no component, or names a screen that is then built from that same intent. Every service
 * the screen queues is run to completion, draining the looper each time so its broadcasts reach
 * the screen before the screen is printed. A chosen track is then tapped in the first ListView
 * found, and polling waits for its outcome before printing it.
 */
package com.ixvomex.dalexapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here; not a test. It opens the launcher and prints its
 * entries; with -Dentry=N it taps entry N, runs the services that the screen starts, and prints
 * what the screen shows, or the store intent that the store entry starts; with -Dtrack=T it then
 * taps the screen's track T and prints the track-info dialog or the toast that follows:
 * mvn -B -q test -Dtest=StartApp -Dentry=N [-Dtrack=T]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launcher:");
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + ((TextView) grid.findViewHolderForAdapterPosition(i).itemView).getText());
        }
        String entry = System.getProperty("entry");
        if (entry == null || entry.isEmpty()) {
            return;
        }
        // Entries are printed from 1, so N-1 is the adapter position; a non-numeric value throws
        // NumberFormatException.
        grid.findViewHolderForAdapterPosition(Integer.parseInt(entry) - 1).itemView.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Screen intents name a component and store intents carry only an action and data, which
        // is how the two are told apart here.
        if (started.getComponent() == null) {
            System.out.println("Store link started: " + started.getAction() + " " + started.getData());
            return;
        }
        // Robolectric does not launch the started activity itself, so it is built from the same
        // intent to keep its extras.
        Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
        // Drains services queued by the screen and by earlier services alike, each handled
        // synchronously before the looper delivers its broadcasts.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(IntentService.class), service).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(screen.getTitle() + ":");
        print(screen.getWindow().getDecorView(), "  ");
        String track = System.getProperty("track");
        if (track == null || track.isEmpty()) {
            return;
        }
        // find gives null when the screen has no ListView, and the click below would then throw.
        ListView list = find(screen.getWindow().getDecorView());
        int position = Integer.parseInt(track) - 1;
        // getChildAt sees only laid-out rows, so T must be a visible row.
        list.performItemClick(list.getChildAt(position), position, position);
        // The track is loaded on a thread of its own; its answer comes back through the main looper.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null
                && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
            // Polls for at most 100 rounds of 50 ms, about five seconds, stopping once a toast
            // appears or the latest dialog is no longer a ProgressDialog.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } else {
            // If the wait ran out, this can still be the ProgressDialog.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
        }
    }

    /**
     * Depth-first in child order, returning the first ListView met.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = find(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        // Invisible or gone subtrees are skipped; every text prints at the same indent, with no
        // nesting shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
