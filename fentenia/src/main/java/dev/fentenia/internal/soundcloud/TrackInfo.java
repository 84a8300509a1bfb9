package dev.fentenia.internal.soundcloud;

import java.util.List;

/**
 * The part of a SoundCloud track that the player uses: who, what, how long,
 * and in which formats.
 *
 * <p>No stream URL comes out of here. The real locations are only obtained in
 * {@code SoundCloudClient#open(TrackInfo)}.
 *
 * @param id         The SoundCloud id.
 * @param title      The title.
 * @param artist     The name of the user attached to the track.
 * @param url        The link to the track page.
 * @param durationMs The length.
 * @param artworkUrl The artwork, as given.
 * @param policy     {@code SNIP} if only a preview of the track can be played.
 * @param streamable Whether the track may be streamed at all.
 * @param authorization The token needed to locate the streams.
 * @param transcodings The offered formats, in SoundCloud's order.
 */
public record TrackInfo(long id, String title, String artist, String url,
        long durationMs, String artworkUrl, String policy, boolean streamable,
        String authorization, List<Transcoding> transcodings) { }
