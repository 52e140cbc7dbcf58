/*
 * Downloads an HLS stream for offline playback through ExoPlayer's SegmentDownloader, using media
 * playlist URLs as keys. The manifest override loads the playlist; for a master playlist it keeps
 * one video variant picked by the selected bitrate, plus subtitles and decodable audio. A lone
 * media playlist is space-checked and wrapped as a single-variant master. getSegments loads each
 * chosen media playlist and lists the playlist itself, any encryption keys, the initialization
 * segment and the media segments, and keeps that list so isValid can check that each is cached.
 */
package com.galsavio.android.uvp.player.offline;

import android.net.Uri;

import com.galsavio.android.uvp.player.core.util.Util;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.offline.SegmentDownloader;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class HlsDownloader extends SegmentDownloader<HlsMasterPlaylist, String> {

    private static final String logTag = HlsDownloader.class.getName();

    private final String downloadId;
    /**
     * Target bitrate in bits per second; the -1 set by the constructor leaves master playlists
     * unnarrowed.
     */
    private long selectedBitrate;
    /**
     * Bytes to keep free on top of the estimated download size in the media playlist space check.
     */
    private long headroom;
    /**
     * The cache this instance downloads into, checked by isValid and the space check.
     */
    private final Cache cache;
    private final Uri playlistUri;
    /**
     * Set by getSegments; while it is null, isValid returns false.
     */
    private List<Segment> segments;

    public HlsDownloader(
            String downloadId,
            Uri manifestUri,
            DownloaderConstructorHelper constructorHelper,
            Cache cache) {
        super(manifestUri, constructorHelper);
        this.downloadId = downloadId;
        this.cache = cache;
        this.selectedBitrate = -1;
        this.playlistUri = manifestUri;
        this.segments = null;
    }

    /**
     * Returns URLs rather than indices, in the order variants, audio renditions, subtitles.
     */
    @Override
    public String[] getAllRepresentationKeys() throws IOException {
        ArrayList<String> urlList = new ArrayList<>();
        HlsMasterPlaylist playlist = getManifest();
        addVariantUrls(playlist.variants, urlList);
        addVariantUrls(playlist.audios, urlList);
        addVariantUrls(playlist.subtitles, urlList);
        return urlList.toArray(new String[0]);
    }

    public void setSelectedBitrate(long selectedBitrate) {
        this.selectedBitrate = selectedBitrate;
    }

    public void setHeadroom(long headroom) {
        this.headroom = headroom;
    }

    /**
     * Only the media playlist branch runs the space check. A master playlist is returned after
     * narrowing without it, and so is any other playlist type.
     */
    @Override
    protected HlsMasterPlaylist getManifest(DataSource dataSource, Uri uri) throws IOException {
        HlsPlaylist hlsPlaylist = loadPlaylist(dataSource, uri);
        if (hlsPlaylist instanceof HlsMasterPlaylist) {
            HlsMasterPlaylist hlsMasterPlaylist = (HlsMasterPlaylist) hlsPlaylist;
            if (selectedBitrate > -1) {
                int bitrateDifference = Integer.MAX_VALUE;
                String videoUrl = null;
                // Keeps the variant with the highest bitrate not above the target; because of <=,
                // a later variant with an equal difference wins. Example: a target of 1,200,000
                // with variants at 800,000, 1,100,000 and 3,000,000 picks 1,100,000. Variants
                // without a format are ignored.
                for (HlsMasterPlaylist.HlsUrl variant : hlsMasterPlaylist.variants) {
                    if (variant.format != null && variant.format.bitrate <= this.selectedBitrate) {
                        if (Math.abs(variant.format.bitrate - this.selectedBitrate) <= bitrateDifference) {
                            videoUrl = variant.url;
                            bitrateDifference = (int) Math.abs(variant.format.bitrate - this.selectedBitrate);
                        }
                    }
                }
                List<String> urlList = new ArrayList<>();
                if (videoUrl != null) {
                    urlList.add(videoUrl);
                }
                // When no variant fits, the master is returned unchanged with all its renditions,
                // not as a copy without video.
                if (urlList.size() > 0) {
                    for (HlsMasterPlaylist.HlsUrl variant : hlsMasterPlaylist.subtitles) {
                        urlList.add(variant.url);
                    }
                    // Audio renditions without a format are kept; those whose sample MIME type has
                    // no available decoder are left out.
                    for (HlsMasterPlaylist.HlsUrl variant : hlsMasterPlaylist.audios) {
                        boolean isDecoderSupported = true;
                        Format format = variant.format;
                        if (format != null) {
                            isDecoderSupported = Util.isDecoderAvailable(format.sampleMimeType);
                        }
                        if (isDecoderSupported) {
                            urlList.add(variant.url);
                        }
                    }
                    hlsMasterPlaylist = hlsMasterPlaylist.copy(urlList);
                }
            }
            return hlsMasterPlaylist;
        }
        if (!(hlsPlaylist instanceof HlsMediaPlaylist)) {
            return HlsMasterPlaylist.createSingleVariantMasterPlaylist(hlsPlaylist.baseUri);
        }
        // Skipped when the playlist URI is already a cache key. Duration is in microseconds, so it
        // is divided by 1,000,000 to get seconds before dividing by 8 and adding 20%. Example:
        // 1,000,000 bps over 300,000,000 µs gives 37,500,000 bytes, times 1.2 = 45,000,000
        // required.
        boolean isNotCached = cache.getKeys().size() <= 0 || !cache.getKeys().contains(uri.toString());
        if (isNotCached && (new File(Downloader.getInstance().getIndexPath(downloadId)).getUsableSpace() - headroom <
                        this.selectedBitrate * ((HlsMediaPlaylist) hlsPlaylist).durationUs / 1000000L / 8L * 1.2F)) {
            throw new IOException("Not sufficient space for Offline Download");
        }
        return HlsMasterPlaylist.createSingleVariantMasterPlaylist(hlsPlaylist.baseUri);
    }

    /**
     * keyUris is shared across all URLs in one call, so an encryption key used by several
     * playlists is listed only once.
     */
    @Override
    protected List<Segment> getSegments(DataSource dataSource, HlsMasterPlaylist playlist, String[] urls,
                                        boolean removing) throws InterruptedException, IOException {
        HashSet<Uri> keyUris = new HashSet<>();
        ArrayList<Segment> segments = new ArrayList<>();
        for (String url : urls) {
            Uri mediaPlaylistUri = UriUtil.resolveToUri(playlist.baseUri, url);
            HlsMediaPlaylist hlsMediaPlaylist = null;
            // When removing, a playlist that fails to load is tolerated: its own URI is still
            // listed, with start time Long.MIN_VALUE, so it can be removed, but no segments follow
            // it.
            try {
                hlsMediaPlaylist = (HlsMediaPlaylist) loadPlaylist(dataSource, mediaPlaylistUri);
            } catch (IOException e) {
                if (!removing) {
                    throw e;
                }
            }
            segments.add(new Segment(hlsMediaPlaylist != null ? hlsMediaPlaylist.startTimeUs : Long.MIN_VALUE,
                            new DataSpec(mediaPlaylistUri)));
            if (hlsMediaPlaylist != null) {
                HlsMediaPlaylist.Segment initializationSegment = hlsMediaPlaylist.initializationSegment;
                if (initializationSegment != null) {
                    addSegment(segments, hlsMediaPlaylist, initializationSegment, keyUris);
                }
                List<HlsMediaPlaylist.Segment> mediaSegments = hlsMediaPlaylist.segments;
                for (int i = 0; i < mediaSegments.size(); i++) {
                    addSegment(segments, hlsMediaPlaylist, mediaSegments.get(i), keyUris);
                }
            }
        }
        this.segments = segments;
        return segments;
    }

    private static HlsPlaylist loadPlaylist(DataSource dataSource, Uri uri) throws IOException {
        // Loads and parses synchronously on the calling thread. The result may be a master or a
        // media playlist, so callers have to check or cast it.
        ParsingLoadable parsingLoadable = new ParsingLoadable<>(dataSource, uri, 4, new HlsPlaylistParser());
        parsingLoadable.load();
        return (HlsPlaylist) parsingLoadable.getResult();
    }

    private static void addVariantUrls(List<HlsMasterPlaylist.HlsUrl> variants, ArrayList<String> urlList) {
        for (int i = 0; i < variants.size(); i++) {
            urlList.add(variants.get(i).url);
        }
    }

    private static void addSegment(ArrayList<Segment> segments, HlsMediaPlaylist playlist, HlsMediaPlaylist.Segment segment, HashSet<Uri> keyUris) {
        // Start times are absolute: the playlist start plus the segment's offset within it.
        long startTimeUs = playlist.startTimeUs + segment.relativeStartTimeUs;
        if (segment.fullSegmentEncryptionKeyUri != null) {
            Uri keyUri = UriUtil.resolveToUri(playlist.baseUri, segment.fullSegmentEncryptionKeyUri);
            // Set.add returns false for a key already seen, so each key is listed once, just
            // before the first segment that needs it.
            if (keyUris.add(keyUri)) {
                segments.add(new Segment(startTimeUs, new DataSpec(keyUri)));
            }
        }
        // The byte-range offset and length from the playlist go into the DataSpec, so sub-ranges
        // of one file become separate segments.
        segments.add(new Segment(startTimeUs,
                        new DataSpec(
                                UriUtil.resolveToUri(playlist.baseUri, segment.url),
                                segment.byterangeOffset, segment.byterangeLength, null)));
    }

    /**
     * Valid only when the playlist URI and every recorded segment URI each have at least one
     * cached span, looked up by URI string rather than by byte range.
     */
    public boolean isValid() {
        if (playlistUri != null) {
            if (cache.getCachedSpans(playlistUri.toString()).size() == 0) {
                return false;
            }
        }
        if (segments != null) {
            for (Segment segment : segments) {
                if (cache.getCachedSpans(segment.dataSpec.uri.toString()).size() == 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
