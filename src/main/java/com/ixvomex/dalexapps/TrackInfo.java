/*
 * Built by ItemLoader while the retriever is still open; each of the five tags is read once into a
 * final field.
 */
package com.ixvomex.dalexapps;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track's file. A tag the file lacks is "".
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;
    final String year;
    /**
     * The retriever has no comment tag: the composer describes the track.
     */
    final String description;

    /**
     * Reads the tags of the file the retriever was opened on; not on the UI thread.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        description = tag(retriever, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        // extractMetadata gives null for a tag the file lacks; tag turns that into an empty
        // string, so the fields are never null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
