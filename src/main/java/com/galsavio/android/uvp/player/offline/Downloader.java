/*
 * Manages offline copies of streamed video: it checks download conditions, fetches DASH, HLS or
 * progressive content into a per-content SimpleCache folder, and keeps index files that map
 * content ids to their URIs, subtitle data and DRM key set ids. download() runs its checks under
 * the instance lock, then hands the real work to a background CustomThread. That thread registers
 * the content in PersistedOfflineKeyStore, builds a cache-backed data source, picks a library
 * downloader by content type and sends progress events. Its finally block unregisters the thread
 * and releases the cache. ensureDrmKeys() fetches, renews or releases offline licenses for
 * download(), renew() and remove(). The singleton's maps, currentDownloader and the ObjectStore
 * keys built from the player id are the state these paths share.
 */
package com.galsavio.android.uvp.player.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;

import com.galsavio.android.uvp.player.core.PlayListManager;
import com.galsavio.android.uvp.player.core.util.CustomThread;
import com.galsavio.android.uvp.player.core.util.InternalIDs;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.UVPBandwidthMeter;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.UVPError;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.dao.VideoData;
import com.galsavio.android.uvp.player.exception.OfflineException;
import com.galsavio.android.uvp.player.exception.PlaybackDRMException;
import com.galsavio.android.uvp.player.logger.LogManager;
import com.galsavio.android.uvp.player.offline.dao.DownloaderSettings;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.offline.DownloadException;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Downloader {

    private static final String TAG = Downloader.class.getName();

    public static final int DOWNLOAD_HEADROOM_SPACE = 1048576;

    /**
     * Each content id gets its own cache folder under <downloadPath>UVP_Offline/Data/<storeId>/,
     * and the key files sit in <downloadPath>UVP_Offline/Index/; with "/" as separator, a download
     * path of "/sdcard/dl" gives "/sdcard/dl/UVP_Offline/Data/".
     */
    private static final String DATA_DIR_NAME = "UVP_Offline" + File.separator + "Data";
    private static final String INDEX_DIR_NAME = "UVP_Offline" + File.separator + "Index";

    /**
     * Lazily created singleton; all player ids share its maps, so they are keyed by player id or
     * content id.
     */
    private static Downloader instance;

    /**
     * The library downloader most recently started by any worker thread; stop() cancels this one,
     * and cancelDownload clears it only if it is still the same object.
     */
    private com.google.android.exoplayer2.offline.Downloader currentDownloader = null;

    /**
     * Keyed by content id alone, not player id, so two players downloading the same content get
     * the same SimpleCache instance.
     */
    private final Map<String, Cache> caches = new HashMap<>();
    /**
     * Per player id, the content ids that are queued or downloading; download() uses it to drop
     * repeat requests for the same content.
     */
    private final Map<String, List<String>> downloadIds = new HashMap<>();

    /**
     * One worker thread per player id; a later download() for the same id replaces the stored
     * thread, and cancelDownload interrupts whatever thread is stored here.
     */
    private final Map<String, CustomThread> threads = new HashMap<>();

    /**
     * Get Instance of the Downloader
     */
    public static Downloader getInstance() {

        // Locks the class object, which is a different monitor from the instance lock taken by the
        // synchronized methods.
        synchronized (Downloader.class) {

            if (instance == null) {
                instance = new Downloader();
            }
        }
        return instance;
    }

    /**
     * Get Content Path of where downloaded content is kept
     */
    private String getContentPath(String id, String contentId) {

        // Settings are stored per player id under "UVP.downloaderSettings_" + id; without any, a
        // default DownloaderSettings is used.
        Object storedSettings = ObjectStore.getInstance().get(Util.concatenate("UVP.downloaderSettings_", id));

        DownloaderSettings settings = (storedSettings != null)? (DownloaderSettings) storedSettings : new DownloaderSettings();

        String downloadPath = settings.getDownloadPath();

        // A null path in the settings falls back to the platform download directory for this
        // player id.
        if (downloadPath == null) {
            downloadPath = Util.getDownloadDirectory(id).getAbsolutePath();
        }

        // Adds a trailing separator so the folder names can be appended directly, e.g.
        // "/sdcard/dl" becomes "/sdcard/dl/".
        if (!downloadPath.endsWith(File.separator)) {
            downloadPath = Util.concatenate(downloadPath, File.separator);
        }

        // A content id that has a store entry gets its own subfolder, named by the entry's id
        // rather than by the content id itself.
        if (contentId != null) {

            PersistedOfflineKeyStore.Value value = PersistedOfflineKeyStore.getInstance().get(contentId);

            if (value != null) {

                return Util.concatenate(downloadPath, DATA_DIR_NAME, File.separator, value.getId(), File.separator);
            }
            else {

                // A content id with no store entry falls back to the shared Data root, the same
                // folder that remove(id, null) deletes as a whole.
                return Util.concatenate(downloadPath, DATA_DIR_NAME, File.separator);
            }
        }
        else {

            return Util.concatenate(downloadPath, DATA_DIR_NAME, File.separator);
        }
    }

    /**
     * Get Index Path of where index is kept
     */
    public String getIndexPath(String id) {

        Object storedSettings = ObjectStore.getInstance().get(Util.concatenate("UVP.downloaderSettings_", id));

        DownloaderSettings settings = (storedSettings != null)? (DownloaderSettings) storedSettings : new DownloaderSettings();

        String downloadPath = settings.getDownloadPath();

        if (downloadPath == null) {
            downloadPath = Util.getDownloadDirectory(id).getAbsolutePath();
        }

        if (!downloadPath.endsWith(File.separator)) {
            downloadPath = Util.concatenate(downloadPath, File.separator);
        }

        // Same base path rule as getContentPath, but always the shared Index folder, e.g.
        // "/sdcard/dl/UVP_Offline/Index/".
        return Util.concatenate(downloadPath, INDEX_DIR_NAME, File.separator);
    }

    /**
     * Get the cache for download
     */
    public synchronized Cache getCache(String id, String contentId) {

        // Holds the instance lock, so the check and the creation cannot race; a content id missing
        // from the map gets a new cache over its content folder.
        if (caches.get(contentId) == null) {

            // NoOpCacheEvictor never evicts, so cached media stays until remove() deletes its
            // spans and folder.
            NoOpCacheEvictor evictor = new NoOpCacheEvictor();

            // The folder comes from getContentPath, so the content should be in
            // PersistedOfflineKeyStore before this call, or the cache is opened over the shared
            // Data root.
            Cache cache = new SimpleCache(new File(getContentPath(id, contentId)), evictor);

            caches.put(contentId, cache);

            return cache;
        }

        return caches.get(contentId);
    }

    /**
     * Get Download Ids
     */
    public List<String> getDownloadIds(String id) {

        // The content index for a player id lives in OfflineKeys.uvp inside its Index folder.
        String file = Util.concatenate(getIndexPath(id), "OfflineKeys.uvp");

        // Loads that player's index into the shared store before reading, since the store
        // singleton holds one data store at a time as used here.
        PersistedOfflineKeyStore.getInstance().loadDataStore(id, file);

        return PersistedOfflineKeyStore.getInstance().getContentKeys();
    }

    /**
     * For DRM, make sure we have the appropriate keys to download/renew/delete
     * (mode 0 = download, 1 = renew, 2 = delete)
     */
    private boolean ensureDrmKeys(int mode, String id, VideoData videoData) {

        // Without video data there is nothing to key, so every mode fails.
        if (videoData == null) {
            return false;
        }

        // Keys fetched online are not stored here, so every mode succeeds without touching the key
        // store.
        if (videoData.isOnlineDrmKeys()) {
            return true;
        }

        // A DRM type of 0 skips key handling in every mode.
        if (videoData.getDrm().getType() == 0) {
            return true;
        }

        if (mode == 0) {

            // Opens key fetching with the (30, 26) event; each return in this branch sends the
            // closing (30, 27) event first.
            Util.sendEventNotification(new UVPEvent(id, 30, 26));

            try {

                OfflineLicenseHelper offlineLicenseHelper = Util.getOfflineLicenseHelper(id, videoData);

                // With no license helper no license can be fetched; the error is recorded for the
                // player and the download is refused.
                if (offlineLicenseHelper == null) {
                    PlayListManager.getInstance().setException(id,"DRM Session Manager Error", "Offline DRM Key", new PlaybackDRMException("DRM Session Manager Error", null));
                    Util.sendEventNotification(new UVPEvent(id, 30, 27));
                    return false;
                }

                UUID uuid = Util.getDrmUUID(videoData);

                // Key set ids are kept in OfflineDrmKeys.uvp beside OfflineKeys.uvp in the Index
                // folder.
                String keyFile = Util.concatenate(getInstance().getIndexPath(id), "OfflineDrmKeys.uvp");

                String userAgent = Util.getUserAgent(videoData.getContext());

                // The manifest and init data are read through a plain HTTP source, so these
                // requests do not go into the download cache.
                DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource(userAgent, null);

                DashManifest dashManifest = DashUtil.loadManifest(defaultHttpDataSource, Uri.parse(videoData.getContentUri()));

                // Periods are tried in order, and the method returns on the first one whose
                // license download gives a non-empty key set id.
                for (int i=0; i<dashManifest.getPeriodCount(); i++) {

                    try {

                        Period period = dashManifest.getPeriod(i);

                        // An IOException here is not caught by this loop's handlers; it reaches
                        // the outer IOException handler and ends the search over all periods with
                        // false.
                        DrmInitData drmInitDataNew = DashUtil.loadDrmInitData(defaultHttpDataSource, period);

                        // A period whose representations carry no DRM init data yields no key.
                        if (drmInitDataNew == null) {
                            // Skips this period and tries the next one.
                            continue;
                        }

                        List<DrmInitData.SchemeData> datas = new ArrayList<>();

                        // Keeps only scheme entries whose UUID matches the chosen DRM system;
                        // entries for other systems are dropped from the request.
                        for (int x=0; x<drmInitDataNew.schemeDataCount; x++) {

                            if (drmInitDataNew.get(x).matches(uuid)) {

                                DrmInitData.SchemeData schemeData = drmInitDataNew.get(x);

                                byte[] data = schemeData.data;

                                // When the manifest carries no PSSH data, the init segment of each
                                // representation is fetched in turn, and the first one that loads
                                // is wrapped whole as the data of a PSSH atom for this UUID.
                                if (data == null) {

                                    for (AdaptationSet adaptationSet : period.adaptationSets) {
                                        for (Representation path : adaptationSet.representations) {
                                            try {
                                                byte[] temp = Util.loadByteContentFromUrl(id, videoData.getContext(), path.getInitializationUri().resolveUriString(path.baseUrl));
                                                data = PsshAtomUtil.buildPsshAtom(uuid, temp);
                                                // Stops at the first representation that loads; a
                                                // failure is only logged and the next one is tried.
                                                break;

                                            } catch (Exception exception) {
                                                if (UVPAPI.getInstance().isDebugMode()) {
                                                    LogManager.getInstance().error(TAG, Util.concatenate("Exception (59): ", exception.getMessage()));
                                                }
                                            }
                                        }

                                        // Stops the search over adaptation sets once a
                                        // representation has given data; if none did, the null
                                        // data is passed on as is.
                                        if (data != null) {
                                            break;
                                        }
                                    }
                                }

                                // Rebuilds the entry with the selected UUID and the data found,
                                // keeping the original MIME type and the secure-decoder flag.
                                datas.add(new DrmInitData.SchemeData(uuid, schemeData.mimeType, data, schemeData.requiresSecureDecryption));
                            }
                        }

                        drmInitDataNew = new DrmInitData(datas);

                        // Blocks while the license is fetched and returns the key set id the
                        // platform DRM keeps for offline use.
                        byte[] offlineLicenseKeySetId = offlineLicenseHelper.downloadLicense(drmInitDataNew);

                        // A null or zero-length key set id counts as no license, and the loop
                        // moves on to the next period.
                        if (offlineLicenseKeySetId != null && offlineLicenseKeySetId.length > 0) {

                            // The record stores the DRM type and license URI with the key set id,
                            // so renew() and remove() can rebuild a VideoData later from stored
                            // values alone.
                            PersistedDrmKeyStore.getInstance().put(keyFile, videoData.getContentId(), videoData.getDrm().getType(), videoData.getDrm().getUri(), offlineLicenseKeySetId);

                            Util.sendEventNotification(new UVPEvent(id, 30, 27));

                            return true;
                        }

                    } catch (DrmSession.DrmSessionException e) {
                        // A DRM session failure or an interrupt in one period is only logged in
                        // debug mode, and the next period is tried.
                        if (UVPAPI.getInstance().isDebugMode()) {
                            LogManager.getInstance().error(TAG, Util.concatenate("Downloader - DRM Key Download Exception: ", e.getMessage()));
                        }
                    } catch (InterruptedException e) {
                        if (UVPAPI.getInstance().isDebugMode()) {
                            LogManager.getInstance().error(TAG, Util.concatenate("Downloader - DRM Key Download Exception: ", e.getMessage()));
                        }
                    }
                }

                // No period gave a license, so the method falls through to return false.
                Util.sendEventNotification(new UVPEvent(id, 30, 27));

            } catch (IOException e1) {

                // A manifest load failure, or an IOException from any period, is recorded for the
                // player as a DRM error.
                PlayListManager.getInstance().setException(id,"DRM Session Manager Error", e1.getMessage(), new PlaybackDRMException("DRM Session Manager Error", e1));
                Util.sendEventNotification(new UVPEvent(id, 30, 27));
                return false;
            }

            return false;
        }
        else if (mode == 2){

            // The key file path is built before the lookup because the entry is removed from that
            // file after any release.
            String file = Util.concatenate(getIndexPath(id), "OfflineDrmKeys.uvp");

            byte [] offlineLicenseKeySetId = PersistedDrmKeyStore.getInstance().get(videoData.getContentId());

            // Only a stored DRM type of 1 is released, through a Widevine helper; for other types
            // the record is just dropped.
            if (offlineLicenseKeySetId != null && PersistedDrmKeyStore.getInstance().getDrmType(offlineLicenseKeySetId) == 1) {

                try {

                    byte[] offlineLicenseKey = PersistedDrmKeyStore.getInstance().getKey(offlineLicenseKeySetId);

                    // The helper is used here only for releaseLicense, so it gets no license URL
                    // and no request properties.
                    OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(null, null);

                    // Release errors are only logged, so a failed release still goes on to delete
                    // the local record.
                    offlineLicenseHelper.releaseLicense(offlineLicenseKey);

                } catch (UnsupportedDrmException e) {
                    if (UVPAPI.getInstance().isDebugMode()) {
                        LogManager.getInstance().error(TAG, Util.concatenate("Exception (60): ", e.getMessage()));
                    }
                } catch (DrmSession.DrmSessionException e) {
                    if (UVPAPI.getInstance().isDebugMode()) {
                        LogManager.getInstance().error(TAG, Util.concatenate("Exception (61): ", e.getMessage()));
                    }
                }
            }

            // The local record is removed in every case, and this mode returns true, so remove()
            // always goes on to delete the media.
            PersistedDrmKeyStore.getInstance().remove(file, videoData.getContentId());

            return true;
        }
        else if (mode == 1) {

            // Renewal runs the full download-mode fetch again, and the new key set id is stored
            // with put under the same content id.
            if (ensureDrmKeys(0, id, videoData)) {

                return true;

            }
            else {

                return false;
            }
        }

        // Mode values other than 0, 1 and 2 do nothing and succeed.
        return true;
    }

    /**
     * Test if we have the needed criteria to download, based upon the downloader settings
     */
    private boolean canDownload(String id, VideoData videoData, DownloaderSettings downloaderSettings) {

        // Creates the Index folder as a side effect; if it can't be created, no download starts.
        File indexFolder = new File(getIndexPath(id));

        if (!indexFolder.exists() && !indexFolder.mkdirs()) {
            return false;
        }

        // Free space on the index volume must be at least the configured headroom; e.g. 500 bytes
        // usable against a headroom of 1000 refuses the download.
        if (indexFolder.getUsableSpace() < downloaderSettings.getHeadroom()) {
            return false;
        }

        // Test Connectivity
        ConnectivityManager cm = (ConnectivityManager) videoData.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one that is not connected, refuses the download.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {

            // A connection type of 0 in the settings accepts any network.
            if (downloaderSettings.getConnectionType() != 0) {

                // Mobile networks need setting 1, Wi-Fi, WiMAX and Bluetooth need 2 or 3, and
                // Ethernet needs 2; e.g. setting 1 on Wi-Fi returns false. Network types not
                // listed pass unchecked.
                switch (netInfo.getType()) {

                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:

                        if (downloaderSettings.getConnectionType() != 1) {

                            return false;
                        }

                        break;

                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_BLUETOOTH:

                        if (downloaderSettings.getConnectionType() != 2 && downloaderSettings.getConnectionType() != 3) {

                            return false;
                        }

                        break;

                    case ConnectivityManager.TYPE_ETHERNET:

                        if (downloaderSettings.getConnectionType() != 2) {

                            return false;
                        }

                        break;
                }
            }

            // A negative minimum battery state turns the battery check off.
            if (downloaderSettings.getMinimumBatteryState() >= 0) {

                int status = Util.getBatteryStatus(videoData);

                // A status of -1 means the battery could not be read, and the check is skipped;
                // otherwise e.g. a minimum of 20 with status 15 refuses the download.
                if (status != -1) {

                    if (status < downloaderSettings.getMinimumBatteryState()) {

                        return false;
                    }
                }
            }

            return true;
        }
        else {

            return false;
        }
    }

    /**
     * Runs from the progress listener at 100%, on the worker thread, and stores a side-loaded
     * subtitle in the same cache as the media so it is there offline.
     */
    private void cacheSubtitles(VideoData videoData, Cache cache, DataSource.Factory cacheDataSourceFactory, String offlineKeysFile) {

        // A null cache gives nothing to write into, so subtitles are skipped.
        if (cache == null) {
            return;
        }

        List<String> keys = videoData.getSubtitleLanguages();

        if (keys != null) {

            for (String key : keys) {

                try {
                    String ccUri = videoData.getSubtitleUri(key);

                    // If the subtitle URI is already a cache key, the loop ends and nothing is
                    // recorded again.
                    if (cache.getKeys().contains(ccUri)) {

                        break;
                    }

                    DataSpec dataSpec = new DataSpec(Uri.parse(ccUri));

                    CacheUtil.CachingCounters cachingCounters = new CacheUtil.CachingCounters();
                    // Reads the whole subtitle through the cache data source, so its bytes land in
                    // the content's cache under its URI, which is the key checked above.
                    CacheUtil.cache(dataSpec, cache, cacheDataSourceFactory.createDataSource(), cachingCounters);

                    if (UVPAPI.getInstance().isDebugMode()) {
                        LogManager.getInstance().debug(TAG, Util.concatenate("Downloaded Sideloaded CC: ", ccUri, " for '", key, "'"));
                    }

                    // Records the language and URL under keys derived from the content id, so each
                    // content keeps at most one subtitle entry of each kind.
                    PersistedOfflineKeyStore.getInstance().put(offlineKeysFile, Util.concatenate(videoData.getContentId(), ".UVP.offlineCCLang"), key);
                    PersistedOfflineKeyStore.getInstance().put(offlineKeysFile, Util.concatenate(videoData.getContentId(), ".UVP.offlineCCUrl"), ccUri);

                } catch (Exception e) {
                    if (UVPAPI.getInstance().isDebugMode()) {
                        LogManager.getInstance().error(TAG, Util.concatenate("Exception (129): ", e.getMessage()));
                    }
                }

                // Only the first subtitle language is cached
                break;
            }
        }
    }

    /**
     * Setup and Start the download process
     */
    public synchronized void download(String id, VideoData videoData) {

        // A content id already queued for this player id is ignored with no event, so repeated
        // calls don't start a second thread.
        if (downloadIds.get(id) != null && downloadIds.get(id).contains(videoData.getContentId())) {

            return;
        }

        // Reserved content ids are ignored silently, with no error and no done event.
        if (InternalIDs.isReservedIdTag(videoData.getContentId(), false)) {

            return;
        }

        // The content id is registered before the checks below, and each early return removes it
        // again.
        if (downloadIds.get(id) == null) {
            downloadIds.put(id, new ArrayList<String>());
        }
        downloadIds.get(id).add(videoData.getContentId());

        // Live streams are refused: the error is recorded, the done event is sent and the id is
        // unregistered.
        if (videoData.getLiveFlag()) {

            PlayListManager.getInstance().setException(id,"Offline Error", "Live content not allowed for Offline Download", new OfflineException("Live content not allowed for Offline Download", null));
            Util.sendEventNotification(new UVPEvent(id, 10, Util.getEventDoneSubType(id)));

            downloadIds.get(id).remove(videoData.getContentId());

            return;
        }

        Object storedSettings = ObjectStore.getInstance().get(Util.concatenate("UVP.downloaderSettings_", id));

        final DownloaderSettings downloaderSettings = (storedSettings != null)? (DownloaderSettings) storedSettings : new DownloaderSettings();

        // Space, network and battery rules from the settings must all pass before any thread is
        // created.
        if (!canDownload(id, videoData, downloaderSettings)) {

            PlayListManager.getInstance().setException(id,"Offline Error", "Downloader Settings criteria Not met", new OfflineException("Downloader Settings criteria Not met", null));
            Util.sendEventNotification(new UVPEvent(id, 10, Util.getEventDoneSubType(id)));

            downloadIds.get(id).remove(videoData.getContentId());

            return;
        }

        // Marks which content this player is downloading; the completion branch of each progress
        // listener removes the mark.
        ObjectStore.getInstance().put(Util.concatenate("UVP.currentDownloadId_", id), videoData.getContentId());

        // Runs on the worker thread after download() has returned, so only the blocks that take
        // the Downloader.this lock run under the instance lock.
        Runnable objectToRun = new Runnable() {
            @Override
            public void run() {

                try {
                    // Start event for the download.
                    Util.sendEventNotification(new UVPEvent(id, 30, 1));

                    // Setup local offline key info
                    final String offlineKeysFile = Util.concatenate(getIndexPath(id), "OfflineKeys.uvp");

                    // Loads this player's index and makes sure the content has a store id, which
                    // names its cache folder in getContentPath.
                    PersistedOfflineKeyStore.getInstance().loadDataStore(id, offlineKeysFile);
                    PersistedOfflineKeyStore.getInstance().assignId(videoData.getContentId());

                    // If the content cannot be recorded in the index, nothing is downloaded, and
                    // the thread goes straight to the cleanup in finally.
                    if (PersistedOfflineKeyStore.getInstance().put(offlineKeysFile, videoData.getContentId(), videoData.getContentUri())) {

                        // Get Cache
                        Cache cache = getCache(id, videoData.getContentId());

                        // Get Data Source
                        DataSource.Factory cacheDataSourceFactory = new CacheDataSourceFactory(cache, new OkHttpDataSourceFactory(Util.getHttpClientForOffline(id, false), Util.getUserAgent(videoData.getContext()), new UVPBandwidthMeter(id, videoData, null, null)));

                        // Reads and writes go through the content's cache over an OkHttp upstream
                        // with a per-player bandwidth meter, so every downloaded byte ends up in
                        // that cache.
                        DownloaderConstructorHelper constructorHelper = new DownloaderConstructorHelper(cache, cacheDataSourceFactory);

                        // Content type 0 is handled by DashDownloader, 1 by HlsDownloader and 2 by
                        // ProgressiveDownloader; any other value downloads nothing.
                        switch (videoData.getContentType()) {

                            case 0: {

                                // Sends 0% progress before the DRM step, which can take a while
                                // for protected streams.
                                UVPEvent progressEvent = new UVPEvent(id, 30, 23);
                                progressEvent.setValue(Util.getInternalMethodKeyTag(), 0);
                                Util.sendEventNotification(progressEvent);

                                // If keys can't be obtained, only the error is recorded; this
                                // branch sends no done event, and the thread moves on to its
                                // cleanup.
                                if (!ensureDrmKeys(0, id, videoData)) {
                                    PlayListManager.getInstance().setException(id,"Offline Error", "DRM Key Error", new OfflineException("DRM Session Manager Error", null));
                                }
                                else {

                                    // Only the DASH downloader gets the VideoData.
                                    final DashDownloader downloader = new DashDownloader(id, videoData, Uri.parse(videoData.getContentUri()), constructorHelper, cache);

                                    // Makes this downloader the one stop() cancels.
                                    currentDownloader = downloader;

                                    try {

                                        // The bitrate and headroom from the settings are passed to
                                        // the downloader before init.
                                        downloader.setSelectedBitrate(downloaderSettings.getBitrate());
                                        downloader.setHeadroom(downloaderSettings.getHeadroom());

                                        // init() runs before download(), which blocks this thread
                                        // until the content is stored, an exception is thrown, or
                                        // the thread is interrupted.
                                        downloader.init();

                                        downloader.download(new com.google.android.exoplayer2.offline.Downloader.ProgressListener() {

                                            // Last percentage sent, kept per listener so each
                                            // download reports changes only.
                                            private int lastProgress = -1;

                                            @Override
                                            public void onDownloadProgress(com.google.android.exoplayer2.offline.Downloader source, float downloadPercentage, long downloadedBytes) {

                                                // A NaN percentage becomes -1, and others are
                                                // truncated, e.g. 57.9 becomes 57.
                                                int progressInt = Float.isNaN(downloadPercentage) ? -1 : (int) downloadPercentage;

                                                // On completion the order is: final 100% event,
                                                // subtitles, complete event, validation, done event,
                                                // then clearing the current-download mark.
                                                if (progressInt == 100) {

                                                    if (UVPAPI.getInstance().isDebugMode()) {
                                                        LogManager.getInstance().debug(TAG, Util.concatenate("Download: " + progressInt + "%"));
                                                    }

                                                    UVPEvent progressEvent = new UVPEvent(id, 30, 23);
                                                    progressEvent.setValue(Util.getInternalMethodKeyTag(), 100);
                                                    Util.sendEventNotification(progressEvent);

                                                    // Subtitles are fetched only once the media reaches
                                                    // 100%.
                                                    cacheSubtitles(videoData, cache, cacheDataSourceFactory, offlineKeysFile);

                                                    Util.sendEventNotification(new UVPEvent(id, 30, 2));

                                                    // The content is checked only after the complete
                                                    // event has been sent; an invalid copy adds a
                                                    // critical error event and the
                                                    // "UVP.hadCriticalError_" flag for this player.
                                                    if (!downloader.isValid()) {

                                                        UVPEvent uvpEvent = new UVPEvent(id, 9);
                                                        UVPError error = new UVPError(UVPError.ERROR_CLASS_CRITICAL, "Offline Error", "Invalid Download", new DownloadException("Offline Error"));
                                                        uvpEvent.setValue(Util.getInternalMethodKeyTag(), error);
                                                        Util.sendEventNotification(uvpEvent);

                                                        ObjectStore.getInstance().put(Util.concatenate("UVP.hadCriticalError_", id), true);
                                                    }

                                                    Util.sendEventNotification(new UVPEvent(id, 10, Util.getEventDoneSubType(id)));

                                                    ObjectStore.getInstance().remove(Util.concatenate("UVP.currentDownloadId_", id));

                                                } else if (progressInt != lastProgress) {

                                                    // Sends a progress event only when the whole
                                                    // percentage changes, e.g. 41.2 then 41.8 sends one
                                                    // event for 41.
                                                    lastProgress = progressInt;

                                                    UVPEvent progressEvent = new UVPEvent(id, 30, 23);
                                                    progressEvent.setValue(Util.getInternalMethodKeyTag(), lastProgress);
                                                    Util.sendEventNotification(progressEvent);

                                                    if (UVPAPI.getInstance().isDebugMode()) {
                                                        LogManager.getInstance().debug(TAG, Util.concatenate("Download: " + lastProgress + "%"));
                                                    }
                                                }
                                            }
                                        });

                                    } catch (Exception exception) {
                                        // This downloader is cancelled, its data removed and the
                                        // done event sent. The done event below is then sent a
                                        // second time.
                                        cancelDownload(id, downloader);

                                        // Interrupts and illegal state or argument errors are not
                                        // recorded as player errors; other exceptions are logged
                                        // and set as the player's exception.
                                        if (!(exception instanceof InterruptedException) && !(exception instanceof IllegalStateException) && !(exception instanceof IllegalArgumentException)) {
                                            if (UVPAPI.getInstance().isDebugMode()) {
                                                LogManager.getInstance().error(TAG, Util.concatenate("Exception (57): ", exception.getMessage()));
                                            }

                                            PlayListManager.getInstance().setException(id,"Offline Error", exception.getMessage(), new OfflineException(exception.getMessage(), exception));
                                        }

                                        Util.sendEventNotification(new UVPEvent(id, 10, Util.getEventDoneSubType(id)));
                                    }
                                    break;
                                }
                                break;
                            }

                            case 1: {

                                // HLS follows the DASH flow without the DRM step, and its
                                // downloader is not given the VideoData.
                                final HlsDownloader downloader = new HlsDownloader(id, Uri.parse(videoData.getContentUri()), constructorHelper, cache);

                                currentDownloader = downloader;

                                try {

                                    // Bitrate and headroom from the settings are passed on, as for
                                    // DASH.
                                    downloader.setSelectedBitrate(downloaderSettings.getBitrate());
                                    downloader.setHeadroom(downloaderSettings.getHeadroom());

                                    downloader.init();

                                    downloader.download(new com.google.android.exoplayer2.offline.Downloader.ProgressListener() {

                                        private int lastProgress = -1;

                                        @Override
                                        public void onDownloadProgress(com.google.android.exoplayer2.offline.Downloader source, float downloadPercentage, long downloadedBytes) {

                                            int progressInt = Float.isNaN(downloadPercentage) ? -1 : (int) downloadPercentage;

                                            if (progressInt == 100) {

                                                if (UVPAPI.getInstance().isDebugMode()) {
                                                    LogManager.getInstance().debug(TAG, Util.concatenate("Download: " + progressInt + "%"));
                                                }

                                                UVPEvent progressEvent = new UVPEvent(id, 30, 23);
                                                progressEvent.setValue(Util.getInternalMethodKeyTag(), 100);
                                                Util.sendEventNotification(progressEvent);

                                                cacheSubtitles(videoData, cache, cacheDataSourceFactory, offlineKeysFile);

                                                Util.sendEventNotification(new UVPEvent(id, 30, 2));

                                                if (!downloader.isValid()) {

                                                    UVPEvent uvpEvent = new UVPEvent(id, 9);
                                                    UVPError error = new UVPError(UVPError.ERROR_CLASS_CRITICAL, "Offline Error", "Invalid Download", new DownloadException("Offline Error"));
                                                    uvpEvent.setValue(Util.getInternalMethodKeyTag(), error);
                                                    Util.sendEventNotification(uvpEvent);

                                                    ObjectStore.getInstance().put(Util.concatenate("UVP.hadCriticalError_", id), true);
                                                }

                                                Util.sendEventNotification(new UVPEvent(id, 10, Util.getEventDoneSubType(id)));

                                                ObjectStore.getInstance().remove(Util.concatenate("UVP.currentDownloadId_", id));

                                            } else if (progressInt != lastProgress) {

                                                lastProgress = progressInt;

                                                UVPEvent progressEvent = new UVPEvent(id, 30, 23);
                                                progressEvent.setValue(Util.getInternalMethodKeyTag(), lastProgress);
                                                Util.sendEventNotification(progressEvent);

                                                if (UVPAPI.getInstance().isDebugMode()) {
                                                    LogManager.getInstance().debug(TAG, Util.concatenate("Download: " + lastProgress + "%"));
                                                }
                                            }
                                        }
                                    });

                                } catch (Exception exception) {
                                    cancelDownload(id, downloader);

                                    if (!(exception instanceof InterruptedException) && !(exception instanceof IllegalStateException) && !(exception instanceof IllegalArgumentException)) {
                                        if (UVPAPI.getInstance().isDebugMode()) {
                                            LogManager.getInstance().error(TAG, Util.concatenate("Exception (56): ", exception.getMessage()));
                                        }

                                        PlayListManager.getInstance().setException(id,"Offline Error", exception.getMessage(), new OfflineException(exception.getMessage(), exception));
                                    }

                                    Util.sendEventNotification(new UVPEvent(id, 10, Util.getEventDoneSubType(id)));
                                }
                                break;
                            }

                            case 2: {

                                // Progressive downloads get no bitrate or headroom setting; the
                                // content URI is passed for both string arguments.
                                final ProgressiveDownloader downloader = new ProgressiveDownloader(id, videoData.getContentUri(), videoData.getContentUri(), constructorHelper, cache);

                                currentDownloader = downloader;

                                try {

                                    downloader.init();

                                    downloader.download(new com.google.android.exoplayer2.offline.Downloader.ProgressListener() {

                                        private int lastProgress = -1;

                                        @Override
                                        public void onDownloadProgress(com.google.android.exoplayer2.offline.Downloader source, float downloadPercentage, long downloadedBytes) {

                                            int progressInt = Float.isNaN(downloadPercentage) ? -1 : (int) downloadPercentage;

                                            if (progressInt == 100) {

                                                if (UVPAPI.getInstance().isDebugMode()) {
                                                    LogManager.getInstance().debug(TAG, Util.concatenate("Download: " + progressInt + "%"));
                                                }

                                                UVPEvent progressEvent = new UVPEvent(id, 30, 23);
                                                progressEvent.setValue(Util.getInternalMethodKeyTag(), 100);
                                                Util.sendEventNotification(progressEvent);

                                                cacheSubtitles(videoData, cache, cacheDataSourceFactory, offlineKeysFile);

                                                Util.sendEventNotification(new UVPEvent(id, 30, 2));

                                                if (!downloader.isValid()) {

                                                    UVPEvent uvpEvent = new UVPEvent(id, 9);
                                                    UVPError error = new UVPError(UVPError.ERROR_CLASS_CRITICAL, "Offline Error", "Invalid Download", new DownloadException("Offline Error"));
                                                    uvpEvent.setValue(Util.getInternalMethodKeyTag(), error);
                                                    Util.sendEventNotification(uvpEvent);

                                                    ObjectStore.getInstance().put(Util.concatenate("UVP.hadCriticalError_", id), true);
                                                }

                                                Util.sendEventNotification(new UVPEvent(id, 10, Util.getEventDoneSubType(id)));

                                                ObjectStore.getInstance().remove(Util.concatenate("UVP.currentDownloadId_", id));

                                            } else if (progressInt != lastProgress) {

                                                lastProgress = progressInt;

                                                UVPEvent progressEvent = new UVPEvent(id, 30, 23);
                                                progressEvent.setValue(Util.getInternalMethodKeyTag(), lastProgress);
                                                Util.sendEventNotification(progressEvent);

                                                if (UVPAPI.getInstance().isDebugMode()) {
                                                    LogManager.getInstance().debug(TAG, Util.concatenate("Download: " + lastProgress + "%"));
                                                }
                                            }
                                        }
                                    });

                                } catch (Exception exception) {
                                    // Deletes what was stored and notifies, as in the other
                                    // branches, before the exception is classified.
                                    cancelDownload(id, downloader);

                                    if (!(exception instanceof InterruptedException) && !(exception instanceof IllegalStateException) && !(exception instanceof IllegalArgumentException)) {
                                        if (UVPAPI.getInstance().isDebugMode()) {
                                            LogManager.getInstance().error(TAG, Util.concatenate("Exception (58): ", exception.getMessage()));
                                        }

                                        PlayListManager.getInstance().setException(id,"Offline Error", exception.getMessage(), new OfflineException(exception.getMessage(), exception));
                                    }

                                    Util.sendEventNotification(new UVPEvent(id, 10, Util.getEventDoneSubType(id)));
                                }
                                break;
                            }

                        }
                    }
                }
                finally {
                    // Runs on every exit from the thread, including the branches where nothing was
                    // downloaded.
                    PlayListManager.getInstance().removeCustomThread(id, this);
                    // Takes the same monitor as download() and getCache(), so these map changes
                    // don't interleave with theirs.
                    synchronized (Downloader.this) {
                        threads.remove(id);
                        // The SimpleCache is released as it is dropped from the map, so a later
                        // getCache() for the same content can build a new instance over the same
                        // folder.
                        Cache cache = caches.remove(videoData.getContentId());
                        if (cache != null) {
                            cache.release();
                        }
                        // cancelDownload may already have removed this player's whole list, hence
                        // the null check.
                        if (downloadIds.get(id) != null) {
                            downloadIds.get(id).remove(videoData.getContentId());
                        }
                    }
                }
            }
        };

        // Creates the worker at background priority, named "UVP.downloader_" plus the player id,
        // e.g. "UVP.downloader_p1".
        CustomThread t = PlayListManager.getInstance().newCustomThread(id, objectToRun, Process.THREAD_PRIORITY_BACKGROUND, false, Util.concatenate("UVP.", "downloader_", id));

        // Stored while download() still holds the lock, so the worker's removal in finally, which
        // needs the same lock, happens after this put.
        threads.put(id, t);
    }

    /**
     * Cancel and clean up a current download
     */
    private void cancelDownload(String id, com.google.android.exoplayer2.offline.Downloader downloader) {

        // Deletes the downloader's stored data, forgets the player's queued content ids,
        // interrupts its worker and sends the complete and done events; if any step throws, the
        // rest are skipped and the error is only logged.
        try {

            downloader.remove();

            // Removes the whole list for this player id, not only the content being cancelled.
            downloadIds.remove(id);

            CustomThread thread = threads.get(id);
            if (thread != null) {
                // The interrupt makes the blocking download() throw, and the worker's catch then
                // handles it without recording an error.
                thread.interrupt();
            }

            Util.sendEventNotification(new UVPEvent(id, 30, 2));
            Util.sendEventNotification(new UVPEvent(id, 10, Util.getEventDoneSubType(id)));

            // Only clears the field if no newer download has replaced it meanwhile.
            if (currentDownloader == downloader) {
                currentDownloader = null;
            }

        } catch (Exception e) {

            if (UVPAPI.getInstance().isDebugMode()) {
                LogManager.getInstance().error(TAG, Util.concatenate("Exception (64): ", e.getMessage()));
            }

        }

    }

    /**
     * Stop a current download
     */
    public void stop(String id) {

        try {

            // Cancels the most recently started downloader, under the given player id.
            if (currentDownloader != null) {
                cancelDownload(id, currentDownloader);
            }

        } catch (Exception e) {

            if (UVPAPI.getInstance().isDebugMode()) {
                LogManager.getInstance().error(TAG, Util.concatenate("Exception (63): ", e.getMessage()));
            }

        }
    }

    /**
     * Renew Download License
     */
    public void renew(String id, String contentId) throws OfflineException {

        // Loads this player's index so the content's stored URI can be found.
        String offlineKeysFile = Util.concatenate(getIndexPath(id), "OfflineKeys.uvp");

        PersistedOfflineKeyStore.getInstance().loadDataStore(id, offlineKeysFile);

        PersistedOfflineKeyStore.Value value = PersistedOfflineKeyStore.getInstance().get(contentId);

        // Content that is not in the index is left alone, with no error.
        if (value != null) {

            byte[] drmKeyContentId = PersistedDrmKeyStore.getInstance().get(contentId);

            // Without a stored DRM record there is no type or license URI to renew with, so
            // renewal fails.
            if (drmKeyContentId == null) {

                throw new OfflineException("Offline Error", new PlaybackDRMException("Cannot Renew License", null));
            }

            int drmType = PersistedDrmKeyStore.getInstance().getDrmType(drmKeyContentId);
            String drmUri = PersistedDrmKeyStore.getInstance().getDrmUri(drmKeyContentId);

            String uri = value.getValue();

            // A minimal VideoData rebuilt from the stored content id, URI, DRM type and license
            // URI is enough for ensureDrmKeys.
            VideoData videoData = new VideoData(0L);

            videoData.setContentId(Util.getInternalMethodKeyTag(), contentId);
            videoData.setContentUri(Util.getInternalMethodKeyTag(), uri);
            videoData.getDrm().setType(Util.getInternalMethodKeyTag(), drmType);
            videoData.getDrm().setUri(Util.getInternalMethodKeyTag(), drmUri);

            // Mode 1 fetches a new license through the download path.
            if (!ensureDrmKeys(1, id, videoData)) {

                throw new OfflineException("Offline Error", new PlaybackDRMException("Cannot Renew License", null));
            }
        }
    }

    /**
     * Remove download
     */
    public void remove(String id, String contentId) {

        // With no content id, the whole Index folder and the shared Data folder are deleted for
        // this player.
        if (contentId == null) {

            File directory = new File(getIndexPath(id));

            // Retries the delete every 100 ms until the folder is gone; this call blocks until
            // then.
            while (directory.exists()) {
                Util.deleteDirectory(directory);
                Util.delay(100L);
                if (UVPAPI.getInstance().isDebugMode()) {
                    LogManager.getInstance().debug(TAG, "Waiting for Directory Delete");
                }
            }

            // With a null content id, getContentPath returns the shared Data root holding every
            // content folder.
            directory = new File(getContentPath(id, null));

            while (directory.exists()) {
                Util.deleteDirectory(directory);
                Util.delay(100L);
                if (UVPAPI.getInstance().isDebugMode()) {
                    LogManager.getInstance().debug(TAG, "Waiting for Directory Delete");
                }
            }
        }
        else {

            String offlineKeysFile = Util.concatenate(getIndexPath(id), "OfflineKeys.uvp");

            PersistedOfflineKeyStore.getInstance().loadDataStore(id, offlineKeysFile);

            PersistedOfflineKeyStore.Value value = PersistedOfflineKeyStore.getInstance().get(contentId);

            if (value != null) {

                // A DRM record means a license may need releasing before the media goes.
                byte[] drmKeyContentId = PersistedDrmKeyStore.getInstance().get(contentId);

                boolean proceed = true;

                if (drmKeyContentId != null) {

                    int drmType = PersistedDrmKeyStore.getInstance().getDrmType(drmKeyContentId);
                    String drmUri = PersistedDrmKeyStore.getInstance().getDrmUri(drmKeyContentId);

                    String uri = value.getValue();

                    VideoData videoData = new VideoData(0L);

                    videoData.setContentId(Util.getInternalMethodKeyTag(), contentId);
                    videoData.setContentUri(Util.getInternalMethodKeyTag(), uri);
                    videoData.getDrm().setType(Util.getInternalMethodKeyTag(), drmType);
                    videoData.getDrm().setUri(Util.getInternalMethodKeyTag(), drmUri);

                    // Releases and forgets the license; in this mode the result is true, so
                    // removal goes on.
                    if (!ensureDrmKeys(2, id, videoData)) {

                        proceed = false;
                    }
                }

                if (proceed) {

                    // Taken while the store entry still exists, so the cache is bound to this
                    // content's own folder; a cache still held by a running download is reused.
                    Cache cache = getCache(id, contentId);

                    Set<String> keys = cache.getKeys();

                    // Each cached span is removed through the cache before the folder is deleted;
                    // a span that fails is only logged.
                    for (String key : keys) {

                        for (CacheSpan span : cache.getCachedSpans(key)) {
                            try {
                                cache.removeSpan(span);
                            } catch (Cache.CacheException e) {
                                if (UVPAPI.getInstance().isDebugMode()) {
                                    LogManager.getInstance().error(TAG, Util.concatenate("Exception (62): ", e.getMessage()));
                                }
                            }
                        }
                    }

                    // The path must be built before the store entry is removed below; afterwards
                    // getContentPath would return the shared Data root and this loop would delete
                    // every content's media.
                    File directory = new File(getContentPath(id, contentId));

                    while (directory.exists()) {
                        Util.deleteDirectory(directory);
                        Util.delay(100L);
                        if (UVPAPI.getInstance().isDebugMode()) {
                            LogManager.getInstance().debug(TAG, "Waiting for Directory Delete");
                        }
                    }

                    // Removes the content's URI entry and its subtitle language and URL entries
                    // from the index file.
                    PersistedOfflineKeyStore.getInstance().remove(offlineKeysFile, contentId);
                    PersistedOfflineKeyStore.getInstance().remove(offlineKeysFile, Util.concatenate(contentId, ".UVP.offlineCCLang"));
                    PersistedOfflineKeyStore.getInstance().remove(offlineKeysFile, Util.concatenate(contentId, ".UVP.offlineCCUrl"));

                    Util.removeCachedMedia(id, cache);

                    // Drops the cache from the map under the lock before releasing it, so
                    // getCache() cannot hand out a released instance.
                    synchronized (this) {
                        caches.remove(contentId);
                    }
                    cache.release();

                    // Sent after the media, folder and index entries are all gone.
                    Util.sendEventNotification(new UVPEvent(id, 30, 24));
                }
            }
        }
    }
}
