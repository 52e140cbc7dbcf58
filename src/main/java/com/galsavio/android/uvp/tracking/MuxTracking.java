/*
 * Forwards player events to an analytics session bound to the ExoPlayer instance. INIT clears the
 * three shared maps and reads the api key and the main-thread flag from tracking configuration.
 * BASE_PLAYER start builds the customer player and video data and creates the MuxStatsExoPlayer;
 * AD, CONTENT, PROGRESS and ERROR act only while that session exists. dataMap, configMap and
 * contextMap persist across calls and are run through processTrackingConfiguration before
 * "mediaInfo.*" values are read. DONE (once per INIT) and BASE_PLAYER end release the session,
 * while disableTracker makes send a no-op until initialize runs again.
 */
package com.galsavio.android.uvp.tracking;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.config.dao.Value;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.dao.TrackFormat;
import com.galsavio.android.uvp.player.dao.UVPError;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.dao.VideoAd;
import com.galsavio.android.uvp.player.track.dao.TrackerInterface;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.mux.stats.sdk.core.model.CustomerViewData;
import com.mux.stats.sdk.muxstats.MuxErrorException;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MuxTracking implements TrackerInterface {

	private static final String MODULE_NAME = "Mux";
	/**
	 * The single code attached to every forwarded error; only critical-class player errors are
	 * forwarded, so all of them carry this value.
	 */
	private static final int MUX_CRITICAL_ERROR_CODE = 1000;
	private String playerId;
	private String cdnValue;
	private String apiKey;
	/**
	 * Set when the api key lookup throws or the internal player is not a SimpleExoPlayer; only
	 * initialize clears it.
	 */
	private boolean disableTracker;
	/**
	 * Makes processDone run once per INIT; a repeated DONE skips the release and map clearing.
	 * Only INIT resets it.
	 */
	private boolean doneReceived;
	/**
	 * Read from "trackerCommands.runInMainThread" at INIT and returned by runInMainThread; false
	 * until the first INIT.
	 */
	private boolean mainThreadFlag = false;
	/**
	 * customerPlayerData and customerVideoData are rebuilt at each BASE_PLAYER start, and
	 * customerData is built only in the branch that creates muxStats. A non-null muxStats
	 * therefore implies all three exist, which PROGRESS relies on.
	 */
	private CustomerPlayerData customerPlayerData;
	private CustomerVideoData customerVideoData;
	private CustomerData customerData;
	/**
	 * Null before BASE_PLAYER start and after release; AD, CONTENT, PROGRESS and ERROR skip their
	 * work while it is null.
	 */
	private MuxStatsExoPlayer muxStats;


	/**
	 * Parameter maps filled at INIT and updated per event; they are passed together to
	 * processTrackingConfiguration, which resolves the configured "mediaInfo.*" values.
	 */
	private final Map<String, Object> dataMap = new HashMap<String, Object>();
	private final Map<String, Object> configMap = new HashMap<String, Object>();
	private final Map<String, Object> contextMap = new HashMap<String, Object>();

	@Override
	public void initialize(String playerId, Context context) {
		// Stored for stop, which has no event to take a player id from.
		this.playerId = playerId;
		disableTracker = false;
		AviaLog.d(MODULE_NAME + ": Initialize Called: " + playerId);
	}

	@Override
	public boolean send(UVPEvent event, Map<String, Object> eventData) {
		// A disabled tracker still returns true; false is returned only when an exception is
		// caught below.
		if (disableTracker) {
			return true;
		}

		// Remapped parameters are used only by INIT and AD start's metadata setup.
		Map<String, Object> params = TrackingInitializer.remapParameterNames(eventData);
		if (event.getType() != UVPEvent.EVENT_TICKER) {
			AviaLog.d("Tracking for Event (" + MODULE_NAME + "): " + event);
		}
		try {
			// The snapshot is taken for every event; PROGRESS and BASE_PLAYER read content type,
			// live flag, URI and metadata from it.
			VideoPlayer.VideoData videoData = event.getSnapshot();
			switch (event.getType()) {
			// Set Up Tracking for the session
			case UVPEvent.EVENT_INIT:
				if (UVPAPI.getInstance().isTrackerDebugEnabled(MODULE_NAME)) {
					AviaLog.d("Enabling Debug for '" + MODULE_NAME + "'");
				}
				// Starts a clean session: DONE may run again, the maps empty, and any previous
				// session reference is dropped.
				doneReceived = false;
				contextMap.clear();
				configMap.clear();
				dataMap.clear();
				muxStats = null;

				// Seeds playerName with the remapped appName, or "" when it is missing.
				dataMap.put("playerName", (params.get("appName") != null ? params.get("appName") : ""));
				TrackingInitializer.initParamMaps(event.getPlayerId(), params, configMap, contextMap,
						dataMap);
				UVPAPI.getInstance().processTrackingConfiguration(event.getPlayerId(), MODULE_NAME, contextMap,
						configMap, dataMap);
				// Set the general information
				try {
					// A non-string value leaves apiKey as it was from an earlier session; any
					// exception from the lookup or type check disables the tracker.
					Value val = UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME,
							"sessionInfo.apiKey", null);
					if (val.getType() == Value.VALUE_STRING) {
						apiKey = (String) val.getValue();
					}
				} catch (Exception ex) {
					disableTracker = true;
				}

				mainThreadFlag = TrackingInitializer.getFieldFlag(event.getPlayerId(),MODULE_NAME,"trackerCommands.runInMainThread");
				break;
			case UVPEvent.EVENT_ERROR:
				// Non-critical errors are ignored. Automatic error tracking is switched off at
				// session creation, so this is the only way errors reach the session.
				if (muxStats != null) {
					UVPError playerError = event.getError();
					if (playerError != null && playerError.getErrorClass() == UVPError.ERROR_CLASS_CRITICAL) {
						MuxErrorException error = new MuxErrorException(MUX_CRITICAL_ERROR_CODE, playerError.getMessage());
						muxStats.error(error);
					}
				}
				break;
			case UVPEvent.EVENT_CDN:
				// The value is kept until the next PROGRESS copies it into dataMap; a non-String
				// value throws ClassCastException, which the outer catch turns into false.
				if (event.getSubType() == UVPEvent.EVENT_SUB_DATA) {
					cdnValue = (String) event.getData().value();
				}
				break;
			case UVPEvent.EVENT_AD:
				if (muxStats != null) {
					if (event.getSubType() == UVPEvent.EVENT_SUB_START) {
						VideoAd currentAd = UVPAPI.getInstance().getCurrentAd(event.getPlayerId());
						// Stays "" for pod types other than pre, mid and post.
						String podPosition = "";
						if (currentAd != null) {
							switch (currentAd.getAdPodType()) {
								case VideoAd.AD_POD_TYPE_PRE:
									podPosition = "PRE";
									break;
								case VideoAd.AD_POD_TYPE_MID:
									podPosition = "MID";
									break;
								case VideoAd.AD_POD_TYPE_POST:
									podPosition = "POST";
									break;
							}
							TrackingInitializer.setAdMetadata(event.getPlayerId(), podPosition, null, contextMap, configMap, dataMap, currentAd);
						}
						// isAd is set even when no current ad is found; in that case metadata is
						// not updated.
						dataMap.put("isAd", true);
						UVPAPI.getInstance().processTrackingConfiguration(event.getPlayerId(), MODULE_NAME, contextMap,
								configMap, dataMap);

						// Only SurfaceView and SphericalGLSurfaceView are bound; any other view
						// leaves the session's view unchanged. The size is read now, so a view not
						// yet laid out reports 0 by 0.
						View surface = UVPAPI.getInstance().getVideoView(event.getPlayerId());
						if (surface != null) {
							if (surface instanceof SurfaceView) {
								muxStats.setPlayerView((SurfaceView) surface);
								muxStats.setScreenSize(surface.getWidth(), surface.getHeight());
							} else if (surface instanceof SphericalGLSurfaceView) {
								muxStats.setPlayerView((SphericalGLSurfaceView) surface);
								muxStats.setScreenSize(surface.getWidth(), surface.getHeight());
							}
						}
					}
				}
				break;
			case UVPEvent.EVENT_CONTENT:
				if (muxStats != null) {
					if (event.getSubType() == UVPEvent.EVENT_SUB_START) {
						// No reprocessing happens here, so the false flag reaches the resolved
						// values at the next PROGRESS.
						dataMap.put("isAd", false);
						View surface = UVPAPI.getInstance().getVideoView(event.getPlayerId());
						if (surface != null) {
							if (surface instanceof SurfaceView) {
								muxStats.setPlayerView((SurfaceView) surface);
								muxStats.setScreenSize(surface.getWidth(), surface.getHeight());
							} else if (surface instanceof SphericalGLSurfaceView) {
								muxStats.setPlayerView((SphericalGLSurfaceView) surface);
								muxStats.setScreenSize(surface.getWidth(), surface.getHeight());
							}
						}
					}
				}

				break;
			case UVPEvent.EVENT_PROGRESS:
				if (muxStats != null) {
					// cdnValue is whatever the last CDN event set, or null if none arrived.
					dataMap.put("cdn", cdnValue);
					// A selected audio track (index above -1) supplies its language, or "" if it
					// has none. Without one, the ObjectStore default is used, or "" when that is
					// null; for example, index -1 with no default gives "".
					int index = UVPAPI.getInstance().getSelectedTrack(event.getPlayerId(), TrackFormat.TYPE_AUDIO);
					if (index > -1) {
						TrackFormat format = UVPAPI.getInstance().getAudioTrackFormat(event.getPlayerId(), index);
						if (format != null) {
							dataMap.put("languageCode", (format.getLanguage() == null ? "" : format.getLanguage()));
						}
					} else {
						Object languageCode = ObjectStore.getInstance().get("AVIA.defaultLanguageCode");
						if (languageCode == null) {
							dataMap.put("languageCode", "");
						} else {
							dataMap.put("languageCode", languageCode);
						}
					}
					if (videoData.getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_PROGRESSIVE) {
						dataMap.put("bitrate", "NA");
					} else {
						dataMap.put("bitrate", "ABR");
					}

					// Reprocessing must come before the reads below so videoCdn and
					// videoLanguageCode reflect the cdn and language just stored.
					UVPAPI.getInstance().processTrackingConfiguration(event.getPlayerId(), MODULE_NAME, contextMap,
							configMap, dataMap);
					customerVideoData.setVideoCdn((String) UVPAPI.getInstance().getTrackingConfigurationValue(
							event.getPlayerId(), MODULE_NAME, "mediaInfo.videoCdn", "").getValue());


					customerVideoData.setVideoLanguageCode((String) UVPAPI.getInstance().getTrackingConfigurationValue(
							event.getPlayerId(), MODULE_NAME, "mediaInfo.videoLanguageCode", "").getValue());

					// The source URL is refreshed on every progress, so a changed content URI
					// reaches the session.
					customerVideoData.setVideoSourceUrl(videoData.getContentUri());
					customerData.setCustomerVideoData(customerVideoData);
					customerData.setCustomerPlayerData(customerPlayerData);

					muxStats.updateCustomerData(customerData);
				}

				break;
			case UVPEvent.EVENT_DONE:
				// processDone sets doneReceived itself.
				if (!doneReceived) {
					processDone(event.getPlayerId());
				}
				break;
			case UVPEvent.EVENT_BASE_PLAYER:

				if (event.getSubType() == UVPEvent.EVENT_SUB_START) {

					AviaLog.d(MODULE_NAME + ": Player Init");
					//Set Language Code
					if (dataMap.get("languageCode") == null) {
						int index = UVPAPI.getInstance().getSelectedTrack(event.getPlayerId(), TrackFormat.TYPE_AUDIO);
						if (index > -1) {
							TrackFormat format = UVPAPI.getInstance().getAudioTrackFormat(event.getPlayerId(), index);
							if (format != null) {
								dataMap.put("languageCode", (format.getLanguage() == null ? "" : format.getLanguage()));
							}
						} else {
							Object languageCode = ObjectStore.getInstance().get("AVIA.defaultLanguageCode");
							if (languageCode == null) {
								dataMap.put("languageCode", "");
							} else {
								dataMap.put("languageCode", languageCode);
							}
						}
					}
					if (videoData.getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_PROGRESSIVE) {
						dataMap.put("bitrate", "NA");
					} else {
						dataMap.put("bitrate", "ABR");
					}
					UVPAPI.getInstance().processTrackingConfiguration(event.getPlayerId(), MODULE_NAME, contextMap,
							configMap, dataMap);

					// Property key is the apiKey read at INIT; it is null if the lookup never
					// produced a string.
					customerPlayerData = new CustomerPlayerData();
					customerPlayerData.setPropertyKey(apiKey);
					customerPlayerData.setPlayerName((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.playerName", "").getValue());
					customerPlayerData.setPlayerVersion((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.playerVersion", "").getValue());
					customerPlayerData.setViewerUserId((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.viewerUserId", "").getValue());
					customerPlayerData.setPlayerInitTime(UVPAPI.getInstance().getResourceProviderLoadTime(event.getPlayerId()));
					customerPlayerData.setAdConfigVariant((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.adConfigVariant", "").getValue());
					customerPlayerData.setExperimentName((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.experimentName", "").getValue());
					customerPlayerData.setPageType((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.pageType", "").getValue());
					customerPlayerData.setSubPropertyId((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.subPropertyId", "").getValue());

					customerVideoData = new CustomerVideoData();
					customerVideoData.setVideoContentType((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.contentType", "").getValue());
					customerVideoData.setVideoTitle((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoTitle", "").getValue());
					customerVideoData.setVideoId((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoId", "").getValue());
					customerVideoData.setVideoStreamType((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoStreamType", "").getValue());
					customerVideoData.setVideoIsLive(videoData.getLiveFlag());
					customerVideoData.setVideoCdn((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoCdn", "").getValue());


					// Default is -1 as a long. A String is parsed, so "120000" gives 120000, while
					// a non-numeric string throws and send returns false before the session is
					// created. Other types leave the duration unset.
					Object dur = UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoDuration", (long) -1).getValue();
					if (dur instanceof String) {
						customerVideoData.setVideoDuration(Long.parseLong((String) dur));
					} else if (dur instanceof Long) {
						customerVideoData.setVideoDuration((long) dur);
					}

					// Fall back to the stream's duration metadata (605) when none is configured
					if (customerVideoData.getVideoDuration() < 0 && videoData.getMetadata(605) != null) {
						// Live streams get -1 even when metadata 605 is present.
						customerVideoData.setVideoDuration(videoData.getLiveFlag() ? -1 : (long) videoData.getMetadata(605));
					}

					customerVideoData.setVideoEncodingVariant((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoEncodingVariant", "").getValue());
					customerVideoData.setVideoLanguageCode((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoLanguageCode", "").getValue());
					customerVideoData.setVideoProducer((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoProducer", "").getValue());
					customerVideoData.setVideoSeries((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoSeries", "").getValue());
					customerVideoData.setVideoVariantId((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoVariantId", "").getValue());
					customerVideoData.setVideoVariantName((String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "mediaInfo.videoVariantName", "").getValue());
					customerVideoData.setVideoSourceUrl(videoData.getContentUri());
					// Only a SimpleExoPlayer gets a session; any other player disables the tracker
					// until initialize.
					Object player = UVPAPI.getInstance().getInternalPlayer(event.getPlayerId());
					if (player instanceof SimpleExoPlayer) {
						customerData = new CustomerData();
						customerData.setCustomerVideoData(customerVideoData);
						customerData.setCustomerPlayerData(customerPlayerData);
						CustomerViewData customerViewData = new CustomerViewData();
						customerData.setCustomerViewData(customerViewData);
						muxStats = new MuxStatsExoPlayer(UVPAPI.getInstance().getContext(event.getPlayerId()), apiKey, (ExoPlayer) player, null, customerData, null);
						// Core debug is on when global debug mode or this tracker's debug is
						// enabled; the same flag is passed for both arguments.
						muxStats.enableMuxCoreDebug(UVPAPI.getInstance().isDebugMode() || UVPAPI.getInstance().isTrackerDebugEnabled(MODULE_NAME), UVPAPI.getInstance().isDebugMode() || UVPAPI.getInstance().isTrackerDebugEnabled(MODULE_NAME));
						muxStats.setAutomaticErrorTracking(false);
					} else {
						disableTracker = true;
					}
				}


				// Checked independently of the start branch, so only a subtype of end releases
				// here.
				if (event.getSubType() == UVPEvent.EVENT_SUB_END && muxStats != null) {
					// The session is released before the reference is dropped, as processDone does.
					muxStats.release();
					muxStats = null;
				}
				break;
			}
		} catch (Exception ex) {
			AviaLog.e(ex);
			return false;
		}
		return true;
	}

	/**
	 * Runs only through the DONE guard. It releases the session, detaches chained listeners for
	 * this player and empties the maps, so later AD, CONTENT, PROGRESS and ERROR events do nothing
	 * until a new session is created.
	 */
	private void processDone(String playerId) {
		doneReceived = true;
		if (muxStats != null) {
			muxStats.release();
			muxStats = null;
		}
		UVPAPI.getInstance().removeChainedEventListeners(playerId);
		contextMap.clear();
		configMap.clear();
		dataMap.clear();

	}

	@Override
	public List<Integer> getEventSubscriptions() {
		// EVENT_APP_TRACKING is subscribed but matches no case in send, so it only passes the
		// disable check, remapping and logging, then returns true.
		return Arrays.asList(UVPEvent.EVENT_INIT, UVPEvent.EVENT_AD, UVPEvent.EVENT_CONTENT, UVPEvent.EVENT_DONE, UVPEvent.EVENT_CDN, UVPEvent.EVENT_ERROR, UVPEvent.EVENT_BASE_PLAYER, UVPEvent.EVENT_APP_TRACKING, UVPEvent.EVENT_PROGRESS);
	}

	@Override
	public void unload() {
	}

	@Override
	public void start() {
		AviaLog.d(MODULE_NAME + ": Start Called");
	}

	@Override
	public void stop() {
		// Uses the id stored by initialize. The session is not released here; that happens only on
		// DONE or BASE_PLAYER end.
		UVPAPI.getInstance().removeChainedEventListeners(playerId);
	}

	@Override
	public boolean runInMainThread() {
		// Reflects the flag from the most recent INIT.
		return mainThreadFlag;
	}


}
