/*
 * Downloads a DASH stream for offline playback through ExoPlayer's SegmentDownloader. The manifest
 * override loads the manifest and can strip caption and metadata adaptation sets. It then narrows
 * video to one representation picked by the selected bitrate, and throws an IOException when free
 * space minus headroom is too small for the estimated download. getSegments turns the chosen
 * representation keys into an ordered list of byte ranges to fetch, and keeps that list so isValid
 * can later check that each one is in the cache. setSelectedBitrate and setHeadroom only affect
 * the manifest if they are called before it is loaded.
 */
package com.galsavio.android.uvp.player.offline;

import android.net.Uri;

import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.VideoData;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ChunkIndex;
import com.google.android.exoplayer2.offline.DownloadException;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.offline.SegmentDownloader;
import com.google.android.exoplayer2.source.dash.DashSegmentIndex;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.DashWrappingSegmentIndex;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.dash.manifest.RepresentationKey;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DashDownloader extends SegmentDownloader<DashManifest, RepresentationKey> {

    private static final String logTag = DashDownloader.class.getName();

    private final String downloadId;
    /**
     * Target video bitrate in bits per second; the constructor sets -1, which leaves the
     * manifest's representations unnarrowed.
     */
    private long selectedBitrate;
    /**
     * Bytes that must stay free beyond the estimated download size; zero unless setHeadroom is
     * called.
     */
    private long headroom;
    private final VideoData videoData;
    /**
     * Static, so every constructor call replaces the cache used by all instances, earlier ones
     * included, in getManifest and isValid.
     */
    private static Cache cache;
    private final Uri manifestUri;
    /**
     * Segments from the last getSegments call; null until then, which makes isValid return false.
     */
    private List<Segment> segments;

    public DashDownloader(String downloadId, VideoData videoData, Uri manifestUri, DownloaderConstructorHelper constructorHelper, Cache cache) {
        super(manifestUri, constructorHelper);
        this.downloadId = downloadId;
        this.videoData = videoData;
        DashDownloader.cache = cache;
        this.selectedBitrate = -1;
        this.manifestUri = manifestUri;
        this.segments = null;
    }

    /**
     * Lists one key per representation as (period, adaptation set, representation) indices in
     * manifest order, covering every period and set of the manifest returned by getManifest().
     */
    @Override
    public RepresentationKey[] getAllRepresentationKeys() throws IOException {
        ArrayList<RepresentationKey> keys = new ArrayList<>();
        DashManifest manifest = getManifest();
        for (int periodIndex = 0; periodIndex < manifest.getPeriodCount(); periodIndex++) {
            List<AdaptationSet> adaptationSets = manifest.getPeriod(periodIndex).adaptationSets;
            for (int adaptationIndex = 0; adaptationIndex < adaptationSets.size(); adaptationIndex++) {
                AdaptationSet adaptationSet = adaptationSets.get(adaptationIndex);
                int representationSize = adaptationSet.representations.size();
                for (int j = 0; j < representationSize; j++) {
                    keys.add(new RepresentationKey(periodIndex, adaptationIndex, j));
                }
            }
        }
        return keys.toArray(new RepresentationKey[0]);
    }

    public void setSelectedBitrate(long selectedBitrate) {
        this.selectedBitrate = selectedBitrate;
    }

    public void setHeadroom(long headroom) {
        this.headroom = headroom;
    }

    /**
     * Filtering runs as two independent passes over the loaded manifest, each replacing it with a
     * copy holding only the keys it collected; a pass that collects no keys leaves the manifest as
     * it was.
     */
    @Override
    public DashManifest getManifest(DataSource dataSource, Uri uri) throws IOException {
        DashManifest manifest = DashUtil.loadManifest(dataSource, uri);
        // The caption/metadata pass runs only for static manifests. The index counts every
        // adaptation set, skipped ones included, so each key still points at the right position in
        // the uncopied manifest.
        if ((videoData.isDisableDashCaptions() || videoData.isDisableDashMetadata()) && !manifest.dynamic) {
            List<RepresentationKey> keys = new ArrayList<>();
            for (int periodIndex = 0; periodIndex < manifest.getPeriodCount(); periodIndex++) {
                int adaptationSetIndex = 0;
                List<AdaptationSet> adaptationSets = manifest.getPeriod(periodIndex).adaptationSets;
                for (AdaptationSet adaptationSet : adaptationSets) {
                    if (videoData.isDisableDashCaptions() && adaptationSet.type == C.TRACK_TYPE_TEXT)
                    {
                        adaptationSetIndex++;
                        continue;
                    }

                    // Metadata track type
                    if (videoData.isDisableDashMetadata() && adaptationSet.type == 4)
                    {
                        adaptationSetIndex++;
                        continue;
                    }

                    // Sets of unknown type or type 5 are also left out of the copy, even though no
                    // flag asks for it.
                    if (adaptationSet.type != C.TRACK_TYPE_UNKNOWN && adaptationSet.type != 5)
                    {
                        for (int representationIndex = 0; representationIndex < adaptationSet.representations.size(); representationIndex++)
                        {
                            keys.add(new RepresentationKey(periodIndex, adaptationSetIndex, representationIndex));
                        }
                    }
                    adaptationSetIndex++;
                }
            }
            if (keys.size() > 0)
            {
                manifest = manifest.copy(keys);
            }
        }
        // Video pass: of all video representations it keeps only the one with the highest bitrate
        // not above the target. Every non-video representation is kept unless it is audio without
        // an available decoder. Example: a target of 1,500,000 with video at 500,000, 1,000,000
        // and 2,000,000 keeps 1,000,000 (difference 500,000), because 2,000,000 is over the target
        // and skipped.
        if (this.selectedBitrate > -1) {
            RepresentationKey videoKey = null;
            List<RepresentationKey> keys = new ArrayList<>();
            int bitrateDifference = Integer.MAX_VALUE;
            for (int periodIndex = 0; periodIndex < manifest.getPeriodCount(); periodIndex++) {
                int adaptationSetIndex = 0;
                List<AdaptationSet> adaptationSets = manifest.getPeriod(periodIndex).adaptationSets;
                for (AdaptationSet adaptationSet : adaptationSets) {
                    if (adaptationSet.type == C.TRACK_TYPE_VIDEO) {
                        int representationIndex = 0;
                        for (Representation representation : adaptationSet.representations) {
                            // With <=, a later representation with an equal difference wins the
                            // tie. If no video bitrate is at or below the target, videoKey stays
                            // null and the resulting copy holds no video at all.
                            if (representation.format.bitrate <= this.selectedBitrate && Math.abs(representation.format.bitrate - this.selectedBitrate) <= bitrateDifference)
                            {
                                videoKey = new RepresentationKey(periodIndex, adaptationSetIndex, representationIndex);
                                bitrateDifference = (int) Math.abs(representation.format.bitrate - this.selectedBitrate);
                            }
                            representationIndex++;
                        }
                    }
                    else {
                        for (int representationIndex = 0; representationIndex < adaptationSet.representations.size(); representationIndex++) {
                            boolean isDecoderSupported = true;
                            // Only audio is checked for a decoder; a representation without a
                            // format is kept.
                            if (adaptationSet.type == C.TRACK_TYPE_AUDIO) {
                                Format format = adaptationSet.representations.get(representationIndex).format;
                                if (format != null) {
                                    isDecoderSupported = Util.isDecoderAvailable(format.sampleMimeType);
                                }
                            }
                            if (isDecoderSupported) {
                                keys.add(new RepresentationKey(periodIndex, adaptationSetIndex, representationIndex));
                            }
                        }
                    }
                    adaptationSetIndex++;
                }
            }
            if (videoKey != null) {
                keys.add(videoKey);
            }
            if (keys.size() > 0) {
                manifest = manifest.copy(keys);
            }
        }
        // The space check is skipped when the content URI is already a cache key. The estimate is
        // bitrate times duration in seconds, divided by 8 for bytes, plus 20%; the divisions are
        // integer and happen before the float multiply. Example: 2,000,000 bps over 600,000 ms
        // gives 2,000,000 × 600,000 / 1000 / 8 = 150,000,000 bytes, times 1.2 = 180,000,000, which
        // usable space minus headroom must reach.
        boolean isNotCached = cache.getKeys().size() <= 0 || !cache.getKeys().contains(videoData.getContentUri());
        if (isNotCached && (new File(Downloader.getInstance().getIndexPath(downloadId)).getUsableSpace() - headroom <
                        this.selectedBitrate * manifest.durationMs / 1000L / 8L * 1.2F)) {
            throw new IOException("Not sufficient space for Offline Download");
        }
        return manifest;
    }

    /**
     * Builds segments for each key in this order: initialization range, index range, then each
     * media segment, all with start times offset by the period start. When removing, a key whose
     * index cannot be loaded is skipped so the rest can still be deleted; otherwise the failure
     * propagates.
     */
    @Override
    protected List<Segment> getSegments(DataSource dataSource, DashManifest manifest, RepresentationKey[] keys,
                                        boolean removing) throws InterruptedException, IOException {
        ArrayList<Segment> segments = new ArrayList<>();
        for (RepresentationKey key : keys) {
            DashSegmentIndex index;
            try {
                index = loadSegmentIndex(dataSource, manifest, key);
                // A null index is thrown as a DownloadException, which ExoPlayer defines as an
                // IOException, so the catch below treats it like a load failure.
                if (index == null) {
                    throw new DownloadException("No index for representation: " + key);
                }
            } catch (IOException e) {
                if (removing) {
                    continue;
                }
                throw e;
            }
            int segmentCount = index.getSegmentCount(C.TIME_UNSET);
            // -1 marks an index with no known end, as for live streams, which cannot be fully
            // downloaded.
            if (segmentCount == -1) {
                throw new DownloadException("Unbounded index for representation: " + key);
            }
            Period period = manifest.getPeriod(key.periodIndex);
            AdaptationSet adaptationSet = period.adaptationSets.get(key.adaptationSetIndex);
            Representation representation = adaptationSet.representations.get(key.representationIndex);
            long periodStartUs = C.msToUs(period.startMs);
            String baseUrl = representation.baseUrl;
            RangedUri initializationUri = representation.getInitializationUri();
            if (initializationUri != null) {
                addSegment(segments, periodStartUs, baseUrl, initializationUri);
            }
            RangedUri indexUri = representation.getIndexUri();
            if (indexUri != null) {
                addSegment(segments, periodStartUs, baseUrl, indexUri);
            }
            long firstSegmentNum = index.getFirstSegmentNum();
            // Segment numbers are inclusive: a first number of 1 with 10 segments covers 1 through
            // 10.
            long lastSegmentNum = segmentCount + firstSegmentNum - 1;
            for (long segmentNum = firstSegmentNum; segmentNum <= lastSegmentNum; segmentNum++) {
                addSegment(segments, periodStartUs + index.getTimeUs(segmentNum), baseUrl, index.getSegmentUrl(segmentNum));
            }
        }
        // Kept for isValid; each later call replaces the list.
        this.segments = segments;
        return segments;
    }

    /**
     * Resolves the ranged URI against the representation's base URL and records its byte offset
     * and length, so different ranges within one file become separate segments.
     */
    private static void addSegment(ArrayList<Segment> segments, long startUs, String baseUrl, RangedUri rangedUri) {
        segments.add(new Segment(startUs, new DataSpec(rangedUri.resolveUri(baseUrl),
                        rangedUri.start, rangedUri.length, null)));
    }

    /**
     * Prefers the index carried in the manifest; otherwise it reads the chunk index from the media
     * itself through DashUtil, which needs a data source read. Returns null when neither exists.
     */
    private DashSegmentIndex loadSegmentIndex(DataSource dataSource, DashManifest manifest, RepresentationKey key)
            throws IOException, InterruptedException {
        AdaptationSet adaptationSet = manifest.getPeriod(key.periodIndex).adaptationSets.get(key.adaptationSetIndex);
        Representation representation = adaptationSet.representations.get(key.representationIndex);
        DashSegmentIndex index = representation.getIndex();
        if (index != null) {
            return index;
        }
        ChunkIndex seekMap = DashUtil.loadChunkIndex(dataSource, adaptationSet.type, representation);
        if (seekMap == null) {
            return null;
        }
        return new DashWrappingSegmentIndex(seekMap);
    }

    /**
     * Valid only when the manifest URI and every recorded segment URI each have at least one
     * cached span. Spans are looked up by URI string, so segments that share a file are checked
     * against that file as a whole, not by their own byte range.
     */
    public boolean isValid() {
        if (manifestUri != null) {
            if (cache.getCachedSpans(manifestUri.toString()).size() == 0) {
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
