/*
 * Static helpers used across the SDK, mostly reading and writing per-player values in the
 * ObjectStore singleton under string keys built as a fixed prefix plus the player id. Lazily
 * created shared objects (the player map, the statistics data, per-player allocators, the
 * main-thread Handler) are made under the Util.class lock, so only one instance is ever stored.
 * sendEventNotification gathers a player's stored video data and its registered VideoPlayer to
 * stamp an event before handing it to the EventDistributor. The rest is stateless: string, URL,
 * time, MIME type, codec and DRM checks, and an HTTP loader.
 */
package com.galsavio.android.uvp.player.core.util;

import android.content.Context;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.dao.BaseResourceConfiguration;
import com.galsavio.android.uvp.player.dao.StatisticData;
import com.galsavio.android.uvp.player.dao.TrackFormat;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.event.EventDistributor;
import com.galsavio.android.uvp.player.extensions.dao.ResponseCacheElement;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal helpers of the SDK: ObjectStore access by player id, event dispatch, string, URL and
 * MIME type helpers.
 *
 * @exclude
 */
public final class Util {

    /**
     * Shared by every player; incrementAndGet runs before each event is stamped, so the first
     * event gets id 1 and concurrent sends never get the same id.
     */
    private static final AtomicLong eventId = new AtomicLong();
    /**
     * Bound to the main looper and created on first use in postRunnableDelayed.
     */
    private static Handler handler;

    private Util() {
    }

    /*************************************************************************
     * String helpers
     *************************************************************************/

    public static String concatenate(final Object... parts) {
        // StringBuilder.append(Object) turns a null part into "null"; no parts give "".
        final StringBuilder b = new StringBuilder();
        for (Object part : parts) {
            b.append(part);
        }
        return b.toString();
    }

    public static String emptyIfNull(final String value) {
        return value == null ? "" : value;
    }

    public static String replace(final String value, final String target, final String replacement) {
        // String.replace matches the target literally, not as a regex, and replaces every
        // occurrence.
        return value.replace(target, replacement);
    }

    public static String urlEncode(final String value) {
        try {
            // UTF-8 is always available on the platform, so the fallback return is not reached in
            // practice; spaces encode as '+'.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /*************************************************************************
     * Add key/value to the URL unless the key is already present.
     *************************************************************************/
    public static String addParameterToUrl(final String url, final String key, final String value,
                                           final String separator, final String equals) {
        // This is a plain substring test for key plus equals anywhere in the URL, so a longer
        // parameter name that ends with the key also counts as present.
        if (url.contains(concatenate(key, equals))) {
            return url;
        }
        return concatenate(url, url.contains("?") ? separator : "?", key, equals, urlEncode(value));
    }

    /*************************************************************************
     * Add the ad SDK and player version parameters to an ad tag URL, named for FreeWheel or for
     * Google, unless present.
     *************************************************************************/
    public static String populateExtraAdParameters(final String playerId, final Context context,
                                                   final String url, final boolean freewheelMode) {
        // In FreeWheel mode both names carry the FW prefix, and the second call works on the first
        // call's result so both parameters end up in the URL; otherwise only the unprefixed player
        // version parameter is added.
        if (freewheelMode) {
            String result = addParameterToUrl(url, Constants.FW_PREFIX_TAG + Constants.FW_AD_VERSION_TAG, Constants.GOOGLE_AD_VERSION, "&", "=");
            return addParameterToUrl(result, Constants.FW_PREFIX_TAG + Constants.FW_PLAYER_VERSION_TAG, UVPAPI.getVersion(), "&", "=");
        }
        return addParameterToUrl(url, Constants.FW_PLAYER_VERSION_TAG, UVPAPI.getVersion(), "&", "=");
    }

    /*************************************************************************
     * The package name of the class, less the given number of trailing segments.
     *************************************************************************/
    public static String getPackageName(final Class<?> c, final int levelsUp) {
        // A class with no package yields "". The loop stops once no dot remains past index 0, so
        // "com.a.b" with levelsUp 1 gives "com.a" and with levelsUp 5 gives "com".
        String name = c.getPackage() != null ? c.getPackage().getName() : "";
        for (int i = 0; i < levelsUp && name.lastIndexOf('.') > 0; i++) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        return name;
    }

    public static String getContentTypeString(final int contentType) {
        // Any value other than DASH or HLS falls to the default, so unknown types also read
        // "PROGRESSIVE".
        switch (contentType) {
            case VideoPlayer.VideoData.CONTENT_TYPE_DASH:
                return "DASH";
            case VideoPlayer.VideoData.CONTENT_TYPE_HLS:
                return "HLS";
            default:
                return "PROGRESSIVE";
        }
    }

    /*************************************************************************
     * Milliseconds of a "hh:mm:ss.mmm" (or "mm:ss.mmm") time.
     *************************************************************************/
    public static long getTimeValue(final String time) {
        double seconds = 0;
        for (String field : time.split(Constants.TIME_FORMAT_DELIMITER)) {
            // Each field shifts the running total by a factor of 60 before adding itself. Example:
            // fields "01", "02", "03.5" give 1, then 62, then 3723.5 seconds, rounded to 3723500
            // ms; a single field is read as seconds, and a non-numeric field throws
            // NumberFormatException.
            seconds = seconds * 60 + Double.parseDouble(field.trim());
        }
        return Math.round(seconds * 1000);
    }

    public static String getCallStack(final Exception e) {
        final StringWriter writer = new StringWriter();
        // printStackTrace writes the full trace, including any cause chain, into the in-memory
        // writer.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /*************************************************************************
     * The error code of an error: the given code, or -1 when none was given.
     *************************************************************************/
    public static int getErrorCode(final int errorClass, final String message, final Exception exception, final int code) {
        // The result is the code argument exactly as passed; errorClass, message and exception are
        // not read.
        return code;
    }

    /*************************************************************************
     * Object store access
     *************************************************************************/

    public static String getInternalMethodKeyTag() {
        return InternalIDs.INTERNAL_METHOD_KEY_TAG;
    }

    public static VideoPlayer.VideoData getVideoData(final String playerId) {
        // Returns null when nothing was stored for this id.
        return (VideoPlayer.VideoData) ObjectStore.getInstance().get(concatenate("AVIA.videoData_", playerId));
    }

    public static void setVideoData(final String playerId, final VideoPlayer.VideoData videoData) {
        ObjectStore.getInstance().put(concatenate("AVIA.videoData_", playerId), videoData);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, VideoPlayer> getPlayers() {
        // Creation and storage happen under the class lock so two threads cannot each store a
        // separate map; the ConcurrentHashMap lets getPlayer and setPlayer run without that lock,
        // but it rejects a null player id.
        synchronized (Util.class) {
            Object players = ObjectStore.getInstance().get("AVIA.players");
            if (players == null) {
                players = new ConcurrentHashMap<String, VideoPlayer>();
                ObjectStore.getInstance().put("AVIA.players", players);
            }
            return (Map<String, VideoPlayer>) players;
        }
    }

    public static VideoPlayer getPlayer(final String playerId) {
        return getPlayers().get(playerId);
    }

    public static void setPlayer(final String playerId, final VideoPlayer player) {
        // A null player removes the entry instead, since ConcurrentHashMap does not accept null
        // values.
        if (player == null) {
            getPlayers().remove(playerId);
        } else {
            getPlayers().put(playerId, player);
        }
    }

    public static int getActivePlayerCount() {
        return getPlayers().size();
    }

    public static Context getContext(final String playerId) {
        return (Context) ObjectStore.getInstance().get(concatenate("AVIA.context_", playerId));
    }

    public static long getPlayerPosition(final String playerId) {
        final Object position = ObjectStore.getInstance().get(concatenate("AVIA.uvpApi.PlayerPosition_", playerId));
        // -1 means no position was recorded; setPlayerPosition stores a boxed Long, so the cast
        // holds for values it wrote.
        return position == null ? -1L : (Long) position;
    }

    public static void setPlayerPosition(final String playerId, final long position) {
        ObjectStore.getInstance().put(concatenate("AVIA.uvpApi.PlayerPosition_", playerId), position);
    }

    public static boolean isBackgrounded(final String playerId) {
        // A missing entry or any value other than Boolean.TRUE counts as not backgrounded.
        return Boolean.TRUE.equals(ObjectStore.getInstance().get(concatenate("AVIA.background_", playerId)));
    }

    public static StatisticData getStatisticData() {
        // One StatisticData serves all players, since the key carries no player id; it is created
        // under the class lock on first request.
        synchronized (Util.class) {
            Object data = ObjectStore.getInstance().get("AVIA.statisticsData");
            if (data == null) {
                data = new StatisticData();
                ObjectStore.getInstance().put("AVIA.statisticsData", data);
            }
            return (StatisticData) data;
        }
    }

    public static boolean isRetainField(final String key) {
        // True as soon as any retain tag is a prefix of the key; an empty tag list gives false.
        for (String tag : Constants.OBJECTSTORE_RETAIN_TAGS) {
            if (key.startsWith(tag)) {
                return true;
            }
        }
        return false;
    }

    public static void setStartPlayer(final String playerId, final boolean startPlayer) {
        ObjectStore.getInstance().put(concatenate("AVIA.resourceProviderRouter.startPlayer_", playerId), startPlayer);
    }

    public static void setPlayerThreadFlag(final String playerId, final boolean running) {
        ObjectStore.getInstance().put(concatenate("AVIA.videoPlayer.thread_", playerId), running);
    }

    public static void seekToInternal(final String playerId, final long position, final boolean userAction) {
        // userAction is not read; when no player is registered for the id the seek is silently
        // skipped.
        final VideoPlayer player = getPlayer(playerId);
        if (player != null) {
            player.seekTo(position);
        }
    }

    /*************************************************************************
     * Map the configurations into the video data: the bitrate limits set for the player.
     *************************************************************************/
    public static void loadConfigurations(final VideoPlayer.VideoData videoData) {
        // Only the config-loaded flag is set, passing the internal key tag that the video data
        // setters take.
        videoData.setConfigLoaded(getInternalMethodKeyTag(), true);
    }

    public static boolean isCacheableRequest(final String playerId, final String url) {
        // The switch is global, read under a key with no player id, and playerId is not used; once
        // it is on, any URL containing one of the tokens counts as cacheable.
        if (!Boolean.TRUE.equals(ObjectStore.getInstance().get("AVIA.cacheManifests_"))) {
            return false;
        }
        for (String token : Constants.CACHEABLE_REQUEST_TOKENS) {
            if (url.contains(token)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static long getRequestCacheSize(final String playerId) {
        // Sums the byte lengths of all cached response bodies for the player; no cache or null
        // bodies contribute 0.
        final Object cache = ObjectStore.getInstance().get(concatenate("AVIA.requestCache_", playerId));
        long size = 0;
        if (cache != null) {
            for (ResponseCacheElement element : ((Map<String, ResponseCacheElement>) cache).values()) {
                size += element.getResponseBody() == null ? 0 : element.getResponseBody().length;
            }
        }
        return size;
    }

    /*************************************************************************
     * Delete the seek thumbnails preloaded for the player's resource.
     *************************************************************************/
    public static void deletePreloadedThumbnailFiles(final String playerId, final long resourceId) {
        final Object path = ObjectStore.getInstance().get("AVIA.temporaryFilePath");
        // A missing path, or one that is not a readable directory, makes listFiles return null and
        // nothing is deleted.
        final File[] files = path == null ? null : new File((String) path).listFiles();
        if (files != null) {
            // The trailing separator keeps resource 12 from matching files of resource 123, whose
            // names continue with "3" instead of the separator.
            final String prefix = concatenate(Constants.PRELOAD_THUMBNAIL_FILE_PREFIX, playerId,
                    Constants.PRELOAD_THUMBNAIL_FILE_FIELD_SEPARATOR, resourceId, Constants.PRELOAD_THUMBNAIL_FILE_FIELD_SEPARATOR);
            for (File file : files) {
                // A failed delete is only logged and the loop goes on with the remaining files.
                if (file.getName().startsWith(prefix) && !file.delete()) {
                    AviaLog.w("Unable to delete " + file);
                }
            }
        }
    }

    /*************************************************************************
     * Whether the device plays the DRM type (0 none, 1 Widevine, 2 PlayReady, 3 ClearKey).
     *************************************************************************/
    public static boolean isDrmSupported(final int drmType) {
        // Types other than Widevine, PlayReady and ClearKey map to null and are reported as
        // supported, since no crypto scheme is needed.
        final java.util.UUID uuid = drmType == BaseResourceConfiguration.DRM_TYPE_WIDEVINE ? C.WIDEVINE_UUID
                : drmType == BaseResourceConfiguration.DRM_TYPE_PLAYREADY ? C.PLAYREADY_UUID
                : drmType == BaseResourceConfiguration.DRM_TYPE_CLEARKEY ? C.CLEARKEY_UUID : null;
        // The API level is checked first, so MediaDrm.isCryptoSchemeSupported is only called on
        // devices at or above MIN_SDK_DRM.
        return uuid == null || (getAPILevel() >= Constants.MIN_SDK_DRM && MediaDrm.isCryptoSchemeSupported(uuid));
    }

    /*************************************************************************
     * The MIME types the device's codecs handle.
     *************************************************************************/
    public static Object getMediaCapabilities(final Context context) {
        // The TreeSet removes types reported by several codecs and keeps them sorted; context is
        // not read.
        final java.util.Set<String> types = new java.util.TreeSet<>();
        for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            java.util.Collections.addAll(types, info.getSupportedTypes());
        }
        return types;
    }

    public static void resetAutoReloadCount(final String playerId) {
        // Stored as a boxed Integer zero under the per-player key.
        ObjectStore.getInstance().put(concatenate("AVIA.autoReloadCount_", playerId), 0);
    }

    /*************************************************************************
     * Event dispatch: stamps the event with its id, the resource id, the snapshot of the video
     * data, the playback position and the custom snapshot metadata, then distributes it.
     *************************************************************************/
    public static void sendEventNotification(final UVPEvent event) {
        // The event is fully stamped before distribution, so listeners always see its id, and,
        // when present, the resource id, snapshot and position; the internal key tag is passed to
        // each setter.
        final String key = getInternalMethodKeyTag();
        event.setEventId(key, eventId.incrementAndGet());
        final VideoPlayer.VideoData videoData = getVideoData(event.getPlayerId());
        if (videoData != null) {
            event.setResourceId(key, videoData.getResourceId());
            event.setSnapshot(key, videoData);
        }
        final VideoPlayer player = getPlayer(event.getPlayerId());
        // With no registered player the playback position is left unset.
        if (player != null) {
            event.setPlaybackPosition(key, player.getPlaybackPosition());
        }
        event.setCustomData(event.getPlayerId());
        // The event line is logged only in debug mode.
        if (UVPAPI.getInstance().isDebugMode()) {
            AviaLog.d(concatenate("Event: ", event.getPlayerId(), " ", event.getType(), "/", event.getSubType()));
        }
        EventDistributor.getInstance().distribute(event);
    }

    public static void postRunnableDelayed(final Runnable runnable, final long delayMs) {
        // Only the lazy creation is locked; posting needs no lock because the Handler is never
        // replaced once set. The runnable runs on the main thread after delayMs.
        synchronized (Util.class) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        handler.postDelayed(runnable, delayMs);
    }

    public static void delay(final long ms) {
        try {
            // On interruption the sleep ends early and the interrupt flag is set again, so callers
            // further up can still see it.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getTemporaryFilePath(final Context context) {
        final File dir = context.getCacheDir();
        // getCacheDir can return null, in which case the path is null.
        return dir == null ? null : dir.getAbsolutePath();
    }

    /*************************************************************************
     * MIME types and codecs
     *************************************************************************/

    public static boolean isVideoMimeType(final String mimeType) {
        return MimeTypes.isVideo(mimeType);
    }

    public static boolean isAudioMimeType(final String mimeType) {
        return MimeTypes.isAudio(mimeType);
    }

    public static boolean isApplicationMimeType(final String mimeType) {
        // Null-safe prefix test on the top-level MIME type.
        return mimeType != null && mimeType.startsWith("application/");
    }

    public static boolean isEmbeddedCaption(final String mimeType) {
        return MimeTypes.APPLICATION_CEA608.equals(mimeType) || MimeTypes.APPLICATION_CEA708.equals(mimeType);
    }

    /*************************************************************************
     * @param codecsOrPlayerId not used: callers pass the codecs or the player id.
     *************************************************************************/
    public static boolean isCaptionMimeType(final String codecsOrPlayerId, final String mimeType) {
        // Generic text types, embedded CEA-608/708 captions, TTML and SubRip all count as
        // captions.
        return MimeTypes.isText(mimeType) || isEmbeddedCaption(mimeType)
                || MimeTypes.APPLICATION_TTML.equals(mimeType) || MimeTypes.APPLICATION_SUBRIP.equals(mimeType);
    }

    public static boolean isPremiumAudioTrack(final TrackFormat trackFormat) {
        for (String mimeType : Constants.PREMIUM_AUDIO_MIMETYPES) {
            // Case-insensitive; a track with a null MIME type matches none and yields false.
            if (mimeType.equalsIgnoreCase(trackFormat.getMimeType())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSoftwareCodec(final String codecName) {
        // Lowercases before the prefix test, so the match ignores case; null names are not
        // software codecs.
        return codecName != null && (codecName.toLowerCase().startsWith("omx.google.") || codecName.toLowerCase().startsWith("c2.android."));
    }

    public static boolean isDecoderAvailable(final Context context, final String mimeType) {
        try {
            // Queries a decoder that is neither secure nor tunneling; a query failure counts as
            // unavailable.
            return MediaCodecUtil.getDecoderInfo(mimeType, false, false) != null;
        } catch (MediaCodecUtil.DecoderQueryException e) {
            return false;
        }
    }

    public static boolean equals(final TrackFormat a, final TrackFormat b) {
        // Null and "" compare equal; only MIME type, language and label are compared, and both
        // formats must be non-null.
        return emptyIfNull(a.getMimeType()).equals(emptyIfNull(b.getMimeType()))
                && emptyIfNull(a.getLanguage()).equals(emptyIfNull(b.getLanguage()))
                && emptyIfNull(a.getLabel()).equals(emptyIfNull(b.getLabel()));
    }

    public static boolean isManifest(final String url) {
        // The query string is dropped and the path lowercased before the extension test, so
        // parameters and letter case do not change the result.
        final String path = url.split("\\?")[0].toLowerCase();
        return path.endsWith(Constants.HLS_FILE_EXTENSION) || path.endsWith(Constants.DASH_FILE_EXTENSION);
    }

    /*************************************************************************
     * The content type of a URL: 0 DASH, 1 HLS, 2 progressive.
     *************************************************************************/
    public static int getContentType(final String url) {
        final String path = url.split("\\?")[0].toLowerCase();
        // DASH is tested before HLS; anything else is progressive.
        if (path.endsWith(Constants.DASH_FILE_EXTENSION)) {
            return VideoPlayer.VideoData.CONTENT_TYPE_DASH;
        } else if (path.endsWith(Constants.HLS_FILE_EXTENSION)) {
            return VideoPlayer.VideoData.CONTENT_TYPE_HLS;
        }
        return VideoPlayer.VideoData.CONTENT_TYPE_PROGRESSIVE;
    }

    public static Allocator getAllocator(final String playerId) {
        synchronized (Util.class) {
            // One allocator per player, created and stored under the class lock on first request;
            // the true argument makes DefaultAllocator trim on reset.
            Object allocator = ObjectStore.getInstance().get(concatenate("AVIA.allocator_", playerId));
            if (allocator == null) {
                allocator = new DefaultAllocator(true, Constants.ALLOCATOR_BLOCK_SIZE);
                ObjectStore.getInstance().put(concatenate("AVIA.allocator_", playerId), allocator);
            }
            return (Allocator) allocator;
        }
    }

    /*************************************************************************
     * Release the memory the player's allocator holds beyond what it uses.
     *************************************************************************/
    public static void reclaimAllocatedMemory(final String playerId) {
        // A null player id, a missing entry, or an allocator of another type leaves memory
        // untouched.
        final Object allocator = playerId == null ? null : ObjectStore.getInstance().get(concatenate("AVIA.allocator_", playerId));
        if (allocator instanceof DefaultAllocator) {
            ((DefaultAllocator) allocator).trim();
        }
    }

    /*************************************************************************
     * Load the content of a url. When it is a Tealium utag.js, the configuration it carries in
     * its first try block (Constants.TEALIUM_REGEX) is returned instead of the whole file.
     * @param playerId the player id.
     * @param context  the context.
     * @param url      the url.
     * @return the content.
     * @throws Exception when the content cannot be loaded.
     *************************************************************************/
    public static String loadContentFromUrl(final String playerId, final Context context, final String url) throws Exception {
        // The body is read fully into memory, the connection is always disconnected in the finally
        // block, and only then is the content matched.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        final String content;
        try {
            connection.setConnectTimeout(Constants.HTTP_TIMEOUT);
            connection.setReadTimeout(Constants.HTTP_TIMEOUT);
            connection.setRequestProperty(Constants.USER_AGENT_HEADER_NAME, Constants.USER_AGENT_PLAYER);
            // Any status other than 200 throws, redirects included; the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(concatenate("HTTP ", connection.getResponseCode(), " loading ", url));
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // try-with-resources closes the stream even when a read fails.
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Bytes are decoded with the configured charset only after the whole body has been
            // read, so multi-byte characters are never split across buffers.
            content = out.toString(Constants.CHARSET_ENCODING);
        } finally {
            connection.disconnect();
        }
        // DOTALL lets '.' span line breaks; the first match's group 1 is returned, and content
        // with no match is returned whole.
        final Matcher matcher = Pattern.compile(Constants.TEALIUM_REGEX, Pattern.DOTALL).matcher(content);
        return matcher.find() ? matcher.group(1) : content;
    }
}
