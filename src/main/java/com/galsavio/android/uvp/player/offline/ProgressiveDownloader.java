/*
 * Downloads one progressive media URI into an ExoPlayer Cache under a given cache key, through
 * ExoPlayer's Downloader interface. init seeds the caching counters with what is already cached.
 * download registers download priority, optionally starts a thread that reports progress from the
 * shared counters every 100 ms, runs the caching on the calling thread, and joins the progress
 * thread after caching completes. The two volatile flags are how the caching side tells the
 * progress thread when to stop and whether to report completion. remove deletes the cached data
 * for the key, and isValid checks for cached spans under the URI string.
 */
package com.galsavio.android.uvp.player.offline;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.galsavio.android.uvp.player.core.PlayListManager;
import com.galsavio.android.uvp.player.core.util.CustomThread;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.logger.LogManager;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.google.android.exoplayer2.util.PriorityTaskManager;

import java.io.IOException;
import java.util.NavigableSet;

/**
 * A downloader for progressive media streams.
 */
public class ProgressiveDownloader implements com.google.android.exoplayer2.offline.Downloader {

    private static final String TAG = ProgressiveDownloader.class.getName();

    private final CacheDataSource cacheDataSource;
    private final PriorityTaskManager priorityTaskManager;

    private final DataSpec dataSpec;
    private final Cache cache;
    private final CacheUtil.CachingCounters cachingCounters;
    private final String playerKey;
    /**
     * Set when caching returns or throws, so the progress thread stops polling; cachingCompleted
     * is set first, and only when caching returned.
     */
    private volatile boolean cachingCompleted;
    private volatile boolean cachingEnded;

    public ProgressiveDownloader(String contentKey, String uri, String cacheKey, DownloaderConstructorHelper constructorHelper, Cache cache) {
        playerKey=contentKey;
        // Starts at position 0 with an unset length, so the whole resource is requested; the cache
        // key groups the cached spans.
        dataSpec = new DataSpec(Uri.parse(uri), 0, C.LENGTH_UNSET, cacheKey, 0);
        this.cache = cache;
        cacheDataSource = constructorHelper.buildCacheDataSource(false);
        priorityTaskManager = constructorHelper.getPriorityTaskManager();
        cachingCounters = new CacheUtil.CachingCounters();
    }

    @Override
    public void init() {
        // Fills the counters with bytes already cached, so progress and getDownloadedBytes start
        // from existing data.
        CacheUtil.getCached(dataSpec, cache, cachingCounters);
    }

    @Override
    public void download(@Nullable final ProgressListener listener) throws InterruptedException, IOException {
        // Registered for the whole caching run and removed in the finally below, so a failed
        // download does not leave it registered.
        priorityTaskManager.add(C.PRIORITY_DOWNLOAD);
        CustomThread progressThread = null;
        try {
            if (listener != null) {
                // Kept so the anonymous Runnable can pass this downloader to the listener.
                final ProgressiveDownloader downloader = this;
                // Reports progress on a separate thread until the download completes
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            float percent;
                            do {
                                // Rounded up, so 99.01% counts as 100 and ends polling. An unset
                                // length gives NaN, which is never 100, so polling continues until
                                // caching ends.
                                percent = (float) Math.ceil(getDownloadPercentage());
                                if (percent != 100 && !cachingEnded) {
                                    listener.onDownloadProgress(downloader, percent, cachingCounters.contentLength);
                                    Util.delay(100);
                                    if (UVPAPI.getInstance().isDebugMode()) {
                                        LogManager.getInstance().debug(TAG, "Waiting for Download");
                                    }
                                } else {
                                    break;
                                }
                            } while (true);
                        } finally {
                            // Reports 100 when polling stops, even if it stopped by an exception,
                            // but not when caching itself failed.
                            if (!cachingEnded || cachingCompleted) {
                                listener.onDownloadProgress(downloader, 100, cachingCounters.contentLength);
                            }
                            // The thread unregisters itself from PlayListManager when it finishes.
                            PlayListManager.getInstance().removeCustomThread(playerKey, this);
                        }
                    }
                };
                progressThread = PlayListManager.getInstance().newCustomThread(playerKey, runnable, 10, false, Util.concatenate("UVP.", "progressiveDownloader_", playerKey));
            }
            Util.delay(1000);
            byte[] buffer = new byte[1024];
            // Runs on the caller's thread and returns only when caching ends; progress comes from
            // cachingCounters, which the other thread reads.
            CacheUtil.cache(dataSpec, cache, cacheDataSource, buffer, priorityTaskManager, C.PRIORITY_DOWNLOAD, cachingCounters, true);
            // Reached only when caching returned normally.
            cachingCompleted = true;
        } finally {
            priorityTaskManager.remove(C.PRIORITY_DOWNLOAD);
            // Set in finally, so the progress thread stops polling on failure as well.
            cachingEnded = true;
        }
        // After caching completed, the progress thread reports 100 before the caller goes on and
        // releases the cache.
        if (progressThread != null) {
            progressThread.join();
        }
    }

    @Override
    public void remove() {
        // CacheUtil.getKey uses the DataSpec's custom cache key when one is set, matching how the
        // data was cached.
        CacheUtil.remove(cache, CacheUtil.getKey(dataSpec));
    }

    @Override
    public long getDownloadedBytes() {
        return cachingCounters.totalCachedBytes();
    }

    @Override
    public float getDownloadPercentage() {
        long contentLength = cachingCounters.contentLength;
        // An unset content length gives NaN, which the progress loop treats as "not finished".
        if (contentLength == C.LENGTH_UNSET) {
            return Float.NaN;
        }
        // E.g. 512 of 2048 bytes cached gives 25.0.
        return (cachingCounters.totalCachedBytes() * 100f) / contentLength;
    }

    public boolean isValid() {
        // Looks up spans by the URI string, not by the custom cache key.
        NavigableSet<CacheSpan> cachedSpans = cache.getCachedSpans(dataSpec.uri.toString());
        // True when at least one span is cached, not only when the download is complete.
        return cachedSpans != null && cachedSpans.size() != 0;
    }
}
