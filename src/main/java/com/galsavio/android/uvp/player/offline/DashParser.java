/*
 * Parses a DASH manifest for playback and narrows it to the representations already held in the
 * offline cache for the content. After parsing, it records a value in the shared ObjectStore: a
 * live-edge seek position for dynamic manifests, or an embedded-captions flag for static ones that
 * have a text set. Any failure is reported to the PlayListManager, as a warning for live content
 * and as an exception otherwise, and is then rethrown.
 */
package com.galsavio.android.uvp.player.offline;

import android.net.Uri;

import com.galsavio.android.uvp.player.core.PlayListManager;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.VideoData;
import com.galsavio.android.uvp.player.logger.LogManager;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.dash.manifest.RepresentationKey;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.cache.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public class DashParser extends DefaultHandler implements ParsingLoadable.Parser<DashManifest> {

    private final String className;
    private final String contentId;
    private final DashManifestParser manifestParser;
    private final Cache cache;
    private final List<RepresentationKey> cachedRepresentations;
    /**
     * Set by any text adaptation set seen during parse, but only read for static manifests.
     */
    private boolean hasEmbeddedCaptions;

    public DashParser(String contentId, String cacheDirectoryName) {
        this.className = DashParser.class.getName();
        this.contentId = contentId;
        this.manifestParser = new DashManifestParser();
        // The cache is resolved once per parser from the content id and directory name; each parse
        // checks its keys.
        this.cache = Downloader.getInstance().getCache(contentId, cacheDirectoryName);
        this.cachedRepresentations = new ArrayList<>();
        this.hasEmbeddedCaptions = false;
    }

    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            DashManifest dashManifest = manifestParser.parse(uri, inputStream);
            // Cleared so a reused parser does not carry over keys from an earlier manifest.
            cachedRepresentations.clear();
            for (int periodIndex = 0; periodIndex < dashManifest.getPeriodCount(); periodIndex++) {
                List<AdaptationSet> adaptationSets = dashManifest.getPeriod(periodIndex).adaptationSets;
                int adaptationSetIndex = 0;
                for (AdaptationSet adaptationSet : adaptationSets) {
                    if (adaptationSet.type == 3) {  // TEXT
                        hasEmbeddedCaptions = true;
                    }
                    int representationIndex = 0;
                    for (Representation representation : adaptationSet.representations) {
                        RangedUri initializationUri = representation.getInitializationUri();
                        // A representation counts as downloaded when its resolved initialization
                        // URI is a cache key; one without an initialization segment never does.
                        String initializationString = initializationUri != null ? initializationUri.resolveUriString(representation.baseUrl) : null;
                        if (initializationString != null
                                && cache.getKeys().contains(initializationString)) {
                            cachedRepresentations.add(new RepresentationKey(periodIndex, adaptationSetIndex, representationIndex));
                        }
                        representationIndex++;
                    }
                    adaptationSetIndex++;
                }
            }
            // If nothing is cached, the full manifest is returned, so playback can still stream
            // every representation.
            if (cachedRepresentations.size() > 0) {
                dashManifest = dashManifest.copy(cachedRepresentations);
            }
            if (dashManifest.dynamic) {
                // The live edge is the manifest duration minus 20,000 ms and is stored only when
                // the duration exceeds that. For example, 95,000 ms gives 75,000, while shorter
                // durations store nothing.
                long periodDurationMs = 20000;
                if (dashManifest.durationMs > periodDurationMs) {
                    long liveEdge = dashManifest.durationMs - periodDurationMs;
                    ObjectStore.getInstance().put(Util.concatenate("UVP.liveManifestSeekPosition_", contentId), liveEdge);
                    if (UVPAPI.getInstance().isDebugMode()) {
                        LogManager.getInstance().debug(className, Util.concatenate("Live Edge: ", liveEdge));
                    }
                }
            }
            else if (hasEmbeddedCaptions) {
                ObjectStore.getInstance().put(Util.concatenate("UVP.enabledEmbeddedCCForNonLive_", contentId), true);
            }
            return dashManifest;
        } catch (Exception e) {
            VideoData videoData = Util.getVideoData(contentId);
            boolean isLive = videoData != null && videoData.getLiveFlag();
            if (isLive) {
                PlayListManager.getInstance().setWarning(contentId, "Manifest Error", e.getMessage(), e, true);
            }
            else {
                PlayListManager.getInstance().setException(contentId, "Manifest Error", e.getMessage(), e, true);
            }
            throw e;
        }
    }
}
