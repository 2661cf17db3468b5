/*
 * Both methods only store their argument in a volatile field, so a playlist set on a service
 * thread is seen by readers on any other thread.
 */
package com.ixvomex.dalexapps;

/**
 * Hears from the playlist managers of each playlist they load or expand. Nothing plays audio yet,
 * so it only keeps the last playlist it was told of.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
