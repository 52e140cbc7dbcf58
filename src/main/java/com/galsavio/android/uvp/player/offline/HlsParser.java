/*
 * Parses HLS playlists with ExoPlayer's parser and narrows them to what has been downloaded for
 * one piece of content. For a master playlist it keeps only the variant, subtitle and audio
 * renditions whose URL is a key in the content's download cache, and records whether any subtitle
 * survived. For a live media playlist (no end tag) it stores a seek position behind the end in
 * ObjectStore and raises a warning when the target duration is too large. For an ended media
 * playlist it sets the embedded-caption flag. That flag only takes effect when the same instance
 * parsed the master first. Any failure is reported to PlayListManager, then rethrown.
 */
package com.galsavio.android.uvp.player.offline;

import android.net.Uri;

import com.galsavio.android.uvp.player.core.PlayListManager;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.VideoData;
import com.galsavio.android.uvp.player.exception.PlaybackException;
import com.galsavio.android.uvp.player.logger.LogManager;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.cache.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ParsingLoadable.Parser} for HLS playlists.
 */
public class HlsParser implements ParsingLoadable.Parser<HlsPlaylist> {

    private final String TAG = HlsParser.class.getName();
    private final String contentKey;
    private final HlsPlaylistParser playlistParser;
    private final Cache cache;
    /**
     * Reused across calls; holds the cached rendition URLs of the most recent master playlist.
     */
    private final List<String> selectedUrls;
    /**
     * Set only while parsing a master playlist and never reset, so a later media-playlist parse on
     * this instance sees it.
     */
    private boolean hasSubtitles;

    public HlsParser(String contentKey, String uniqueId) {
        this.contentKey = contentKey;
        playlistParser = new HlsPlaylistParser();
        // The keys of this cache are the URLs that were downloaded for the content, which is what
        // the filtering below matches against.
        cache = Downloader.getInstance().getCache(contentKey, uniqueId);
        selectedUrls = new ArrayList<>();
        hasSubtitles=false;
    }

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            HlsPlaylist playlist = playlistParser.parse(uri, inputStream);
            if (playlist instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) playlist;
                // Cleared so URLs from an earlier master parse are not carried into this one.
                selectedUrls.clear();
                for (HlsMasterPlaylist.HlsUrl url : masterPlaylist.variants) {
                    // A rendition is kept only when its URL string exactly equals a cache key.
                    if (cache.getKeys().contains(url.url)) {
                        selectedUrls.add(url.url);
                    }
                }
                for (HlsMasterPlaylist.HlsUrl url : masterPlaylist.subtitles) {
                    if (cache.getKeys().contains(url.url)) {
                        selectedUrls.add(url.url);
                        hasSubtitles=true;
                    }
                }
                for (HlsMasterPlaylist.HlsUrl url : masterPlaylist.audios) {
                    if (cache.getKeys().contains(url.url)) {
                        selectedUrls.add(url.url);
                    }
                }
                // Rebuilds the master playlist limited to the URLs gathered above, so the player
                // only sees downloaded renditions.
                playlist = masterPlaylist.copy(selectedUrls);
            } else if (playlist instanceof HlsMediaPlaylist) {
                HlsMediaPlaylist mediaPlaylist = (HlsMediaPlaylist) playlist;
                // No end tag means the playlist is still growing, which is treated as live.
                if (!mediaPlaylist.hasEndTag) {
                    // Live stream: seek position is 20 seconds behind the live edge
                    long liveSeekPos = mediaPlaylist.durationUs / 1000;
                    if (liveSeekPos > 20000) {
                        liveSeekPos = liveSeekPos - 20000;
                        ObjectStore.getInstance().put(Util.concatenate("UVP.liveManifestSeekPosition_", contentKey), liveSeekPos);
                        if (UVPAPI.getInstance().isDebugMode()) {
                            LogManager.getInstance().debug(TAG, Util.concatenate("Live Edge: ", liveSeekPos));
                        }
                    }
                    try {
                        // The checks are skipped while the content is backgrounded; a
                        // UVPAPIException from this call is only logged below.
                        if (!UVPAPI.getInstance().isBackgrounded(contentKey)) {
                            long targetDuration = mediaPlaylist.targetDurationUs;
                            // The -1 start makes an empty segment list skip the check.
                            long maxSegmentDuration = -1;
                            for (HlsMediaPlaylist.Segment segment : mediaPlaylist.segments) {
                                if (segment.durationUs > maxSegmentDuration) {
                                    maxSegmentDuration = segment.durationUs;
                                }
                            }
                            // Allows 2 s (2,000,000 µs) of slack; e.g. a 10 s target against a
                            // longest segment of 6 s warns with "10000 > 6000".
                            if (maxSegmentDuration > -1 && targetDuration > maxSegmentDuration + 2000000L) {
                                PlaybackException playbackException = new PlaybackException("Manifest Target Duration too Large", null);
                                PlayListManager.getInstance().setWarning(contentKey, "Manifest Target Duration too Large", Util.concatenate(Long.valueOf(targetDuration / 1000), " > ", Long.valueOf(maxSegmentDuration / 1000)), playbackException);
                            }
                        }
                    } catch (UVPAPIException e) {
                        if (UVPAPI.getInstance().isDebugMode()) {
                            LogManager.getInstance().debug(TAG, Util.concatenate("Exception (159): ", e.getMessage()));
                        }
                    }
                } else if (this.hasSubtitles) {
                    // Reached for an ended playlist only when an earlier master parse kept a
                    // subtitle rendition.
                    ObjectStore.getInstance().put(Util.concatenate("UVP.enabledEmbeddedCCForNonLive_", contentKey), true);
                }
            }
            return playlist;
        } catch (Exception e) {
            VideoData videoData = Util.getVideoData(contentKey);
            // Missing video data counts as non-live, so it is reported as an exception rather than
            // a warning.
            boolean nonLive = (videoData == null || !videoData.getLiveFlag());
            if (nonLive) {
                PlayListManager.getInstance().setException(contentKey, "Manifest Error", e.getMessage(), e, true);
            } else {
                PlayListManager.getInstance().setWarning(contentKey, "Manifest Error", e.getMessage(), e, true);
            }
            // Rethrown so the loader still sees the failure after it has been reported.
            throw e;
        }
    }
}
