/*
 * Holds the string keys the player reserves for its own use, and checks whether a caller's id
 * clashes with any of them. Most keys are built by appending a name to PREFIX_TAG, so they share
 * one leading segment. isReservedIdTag finds the keys by reflection rather than from a hand-kept
 * list: it reads every declared field whose upper-cased name ends in "_TAG" and compares each
 * value with the given id, either for exact equality or as a substring. The only mutable state is
 * a lazily created instance, which getInstance hands to Field.get.
 */
package com.galsavio.android.uvp.player.core.util;

import java.lang.reflect.Field;

/**
 * 
 * <b>Reserved ID Tag Values</b>
 * For proper internal operations in the player, some players use internal tags
 * to identify and access data and internal components.  A developer should not
 * call any player methods using these tags or pass them in to the player 
 * for its use.<br>
 *
 */
public final class InternalIDs {
	//Every constant whose name ends in _TAG is treated as reserved by isReservedIdTag
	
	public static final String PREFIX_TAG = "AVIA.";
	/**
	 * Not built on PREFIX_TAG, so it is a separate reserved value. In partial mode any id
	 * containing "AVIA_" is reported as reserved. PREFIX_TAG itself also counts, and every key
	 * built on it contains it, so any id containing "AVIA." is reserved in partial mode.
	 */
	public static final String PREFIX_VERSION_TAG = "AVIA_";
	/**
	 * Concatenation gives "AVIA." + "AppSettings." = "AVIA.AppSettings.", ending in a dot rather
	 * than the underscore most keys here use.
	 */
	public static final String SETTINGS_TAG = PREFIX_TAG + "AppSettings.";
	public static final String VIDEO_DATA_TAG = PREFIX_TAG + "videoData_";
	/**
	 * Partial matching keeps this key apart from VIDEO_DATA_TAG: "AVIA.videoData_" is not a
	 * substring of "AVIA.videoData0_", so only VIDEO_DATA0_TAG and PREFIX_TAG match an id such as
	 * "AVIA.videoData0_1".
	 */
	public static final String VIDEO_DATA0_TAG = PREFIX_TAG + "videoData0_";
	public static final String VIDEO_PLAYER_CUSTOM_THREAD_TAG = PREFIX_TAG +"videoPlayer.CustomThread_";
	public static final String THREAD_ID_TAG = PREFIX_TAG +"videoPlayer.thread_";
	public static final String PLAYBACK_PROCESS_END_TAG = PREFIX_TAG +"videoPlayer.ProcessEnd_";
	public static final String CRITICAL_ERROR_CACHE_TAG = PREFIX_TAG + "videoPlayer.criticalError_";
	public static final String CUSTOM_CONTROLS_LOGIC_TAG = PREFIX_TAG + "videoPlayer.controlLogic_";
	public static final String START_PLAYER_TAG = PREFIX_TAG +"resourceProviderRouter.startPlayer_";
	public static final String UVPAPI_PLAYER_POSITION_TAG = PREFIX_TAG +"uvpApi.PlayerPosition_";
	public static final String FALLBACK_TAG = PREFIX_TAG + "fallback_";
	public static final String TEMPORARY_FILE_PATH_TAG = PREFIX_TAG + "temporaryFilePath";
	public static final String REQUEST_CACHE_TAG = PREFIX_TAG + "requestCache_";
	public static final String RESOURCE_PROVIDER_TAG = PREFIX_TAG + "resourceProvider_";
	public static final String SUPPORTS_ADS_TAG = PREFIX_TAG + "supportsAds";
	public static final String PROXY_TAG = PREFIX_TAG + "proxy_";
	public static final String LOWEST_BITRATE_TAG = PREFIX_TAG + "lowestBitrate_";
	public static final String TOP_LEVEL_MANIFEST_URL_TAG = PREFIX_TAG + "topLevelManifest_";
	public static final String MASTER_MANIFEST_TOKEN_TAG = PREFIX_TAG + "masterManifestToken";
	public static final String CDN_TAG = PREFIX_TAG + "cdn_";
	public static final String INIT_TIME_TAG = PREFIX_TAG + "initTime_";
	public static final String CONTEXT_TAG = PREFIX_TAG + "context_";
	public static final String INTERNAL_METHOD_KEY_TAG = PREFIX_TAG + "internalMethodKey";
	public static final String ERROR_COUNT_TAG = PREFIX_TAG + "errorCount_";
	public static final String WARN_COUNT_TAG = PREFIX_TAG + "warnCount_";
	public static final String CURRENT_BITRATE_TAG = PREFIX_TAG + "currentBitrate_";
	public static final String DVR_TAG = PREFIX_TAG + "dvr_";
	public static final String BANDWIDTH_METER_TAG = PREFIX_TAG + "bandwidthMeter_";
	public static final String ALLOCATOR_TAG = PREFIX_TAG + "allocator_";
	public static final String EVENT_LOAD_TAG = PREFIX_TAG + "eventLoad_";
	public static final String RENDITION_MANIFEST_LIST_TAG = PREFIX_TAG + "renditionManifest_";
	public static final String MAX_BITRATE_TAG = PREFIX_TAG + "maxBitrate_";
	public static final String MAX_PREVIEW_BITRATE_TAG = PREFIX_TAG + "maxPreviewBitrate";
	public static final String MIN_BITRATE_TAG = PREFIX_TAG + "minBitrate_";
	public static final String ADDITIONAL_MIME_TYPES_TAG = PREFIX_TAG + "additionalMimeTypes_";
	public static final String START_BITRATE_TAG = PREFIX_TAG + "startBitrate_";
	public static final String EVENT_REDISTRIBUTOR_TAG = PREFIX_TAG + "eventRedistributor_";
	public static final String PLAYERS_TAG = PREFIX_TAG + "players";
	public static final String AD_CONTAINER_TAG = PREFIX_TAG + "adContainer_";
	public static final String PREVIEW_LIST_TAG = PREFIX_TAG + "previewList";
	public static final String USE_CAPTIONS_INTERNALLY_TAG = PREFIX_TAG + "useCaptionsInternally_";
	public static final String USE_CAPTIONS_STYLE_INTERNALLY_TAG = PREFIX_TAG + "useCaptionsStyleInternally_";
	public static final String EXTERNAL_OBJECTS_TAG = PREFIX_TAG + "externalObjects_";
	public static final String SYSTEM_VOLUME_LEVEL_TAG = PREFIX_TAG + "systemVolume";
	public static final String SYSTEM_VOLUME_MUTE_TAG = PREFIX_TAG + "systemVolumeMute";
	public static final String USER_AGENT_TAG = PREFIX_TAG + "userAgent";
	public static final String MEDIA_CAPABILITIES_TAG = PREFIX_TAG + "mediaCapabilities_";
	public static final String PLAYBACK_STATISTICS_TAG = PREFIX_TAG + "playbackStatistics_";
	public static final String CC_LANGUAGE_TAG = PREFIX_TAG + "ccLanguage_";
	public static final String CC_LANGUAGE_MAP_TAG = PREFIX_TAG + "ccLanguageMap_";
	public static final String CURRENT_PLAY_STATE_TAG = PREFIX_TAG + "currentPlayState_";
	public static final String MOBILE_TAG = PREFIX_TAG + "mobile";
	public static final String SOFTWARE_CODEC_PREFIX_TAG = PREFIX_TAG + "softwareCodecPrefix";
	public static final String AUDIO_SESSION_ID_TAG = PREFIX_TAG + "audioSessionId_";
	/**
	 * Unlike its neighbours this value has no prefix; it is a pipe-separated list of MIME types.
	 * Because its name ends in _TAG it is still checked. In exact mode only the whole list string
	 * matches; in partial mode the id must contain the entire list, not a single type.
	 */
	public static final String MIME_TYPES_TAG = "video/mpeg|video/mp4|video/3gpp|application/x-mpegURL|application/dash+xml|video/webm|image/jpg|image/png|image/jpeg|image/gif";
	public static final String BUFFER_STATE_TAG = PREFIX_TAG + "bufferState_";
	public static final String FOREGROUND_TAG = PREFIX_TAG + "foreground_";
	public static final String BACKGROUND_TAG = PREFIX_TAG + "background_";
	public static final String BACKGROUND_POSITION_TAG = PREFIX_TAG + "backgroundPosition_";
	public static final String PAUSED_TAG = PREFIX_TAG + "paused_";
	public static final String LIVE_EDGE_OFFSET_TAG = PREFIX_TAG + "liveEdgeOffset_";
	public static final String LIVE_EDGE_SEEK_TAG = PREFIX_TAG + "liveEdgeSeek_";
	public static final String LIVE_TO_VOD_TAG = PREFIX_TAG + "liveToVod_";
	public static final String CASTING_TAG = PREFIX_TAG + "casting_";
	public static final String PENDING_SEEK_POSITIONS_TAG = PREFIX_TAG + "pendingSeekPositions_";
	public static final String PENDING_PLAY_TAG = PREFIX_TAG + "pendingPlay_";
	
	public static final String CDN_CHECK_TIME_TAG = PREFIX_TAG + "cdnCheckTime_";
	public static final String PROTOCOL_RELATIVE_TAG = PREFIX_TAG + "protocolRelative_";
	public static final String AD_ID_TAG = PREFIX_TAG + "adId_";
	public static final String ADAPTIVE_VR360_TAG = PREFIX_TAG + "adaptiveVR360";
	
	public static final String ENABLE_SEEK_THUMBNAILS_TAG = PREFIX_TAG + "enableSeekThumbnails_";
	public static final String SKIP_THUMBNAIL_FILE_LIST_TAG = PREFIX_TAG + "skipThumbnailFile_";
	public static final String THUMBNAIL_ENTRIES_TAG = PREFIX_TAG + "thumbnailsEntries_";
	public static final String USE_LARGE_SEEK_THUMBNAIL_TAG = PREFIX_TAG + "useLargeSeekThumbnail";
	public static final String SEEK_THUMBNAIL_POSITION_TAG = PREFIX_TAG + "seekThumbnailPosition_";
	public static final String SEEK_THUMBNAIL_LOAD_COUNT_TAG = PREFIX_TAG + "seekThumbnailLoadCount_";
	public static final String SEEK_THUMBNAIL_LOAD_THREAD_TAG = PREFIX_TAG + "seekThumbnailLoadThread_";
	public static final String SEEK_THUMBNAIL_LOAD_TIME_TAG = PREFIX_TAG + "seekThumbnailLoadTime_";
	public static final String SEEK_THUMBNAIL_PRELOADED_TAG = PREFIX_TAG + "seekThumbnailPreloaded_";
	
	public static final String CONTENT_CAPTION_TRACKS_TAG = PREFIX_TAG + "captionTracks_";
	public static final String CONTENT_AUDIO_TRACKS_TAG = PREFIX_TAG + "audioTracks_";
	public static final String CONTENT_TYPE_MAP_TAG = PREFIX_TAG + "contentTypeMap";
	public static final String FREEWHEEL_MODE_TAG = PREFIX_TAG + "freewheelMode_";
	public static final String ALL_PLAYER_CONFIG_TAG = PREFIX_TAG + "playerConfig";
	public static final String AUDIO_DECODER_TAG = PREFIX_TAG + "audioDecoder_";
	public static final String VIDEO_DECODER_TAG = PREFIX_TAG + "videoDecoder_";
	public static final String PLAYBACK_START_TIME_TAG = PREFIX_TAG + "playbackStartTime_";
	public static final String TRACK_SELECTED_TAG = PREFIX_TAG + "trackSelected_";
	public static final String LAST_SEGMENT_DOWNLOADED_TAG = PREFIX_TAG + "lastSegmentDownloaded_";
	public static final String HAS_PROMO_TAG = PREFIX_TAG + "hasPromo_";
	public static final String SEEK_SYNC_TAG = PREFIX_TAG + "seekSync";
	public static final String AUTO_SEEK_SYNC_TAG = PREFIX_TAG + "autoSeekSync_";
	public static final String HAS_PREMIUM_AUDIO_TAG = PREFIX_TAG + "hasPremiumAudio_";
	public static final String CONTENT_START_TAG = PREFIX_TAG + "contentStart_";
	public static final String CONTENT_DURATION_TAG = PREFIX_TAG + "contentDuration_";
	public static final String PLAYER_THREAD_DONE_TAG = PREFIX_TAG + "playerDone_";
	public static final String PLAYBACK_DONE_TAG = PREFIX_TAG + "playbackDone_";
	public static final String SEEK_POSITION_TAG = PREFIX_TAG + "seekPosition_";
	public static final String AUTO_PLAY_TAG = PREFIX_TAG + "autoPlay_";
	public static final String MIN_VIDEO_BUFFER_TAG = PREFIX_TAG + "minVideoBuffer_";
	public static final String MIN_LIVE_VIDEO_BUFFER_TAG = PREFIX_TAG + "minLiveVideoBuffer_";
	public static final String MAX_VIDEO_BUFFER_TAG = PREFIX_TAG + "maxVideoBuffer_";
	public static final String START_PLAYBACK_VIDEO_BUFFER_TAG = PREFIX_TAG + "startPlaybackVideoBuffer_";
	public static final String CHAINED_EVENT_LISTENER_TAG = PREFIX_TAG + "chainedEventListener_";
	public static final String SEND_END_TAG = PREFIX_TAG + "sendEnd_";
	/**
	 * The name lacks the _TAG suffix, so isReservedIdTag never reads or compares this value, even
	 * though it is built on PREFIX_TAG.
	 */
	public static final String DRM_KEY_ROTATION = PREFIX_TAG + "drmKeyRotation_";
	public static final String LAST_MANIFEST_CONTENT_TAG = PREFIX_TAG + "lastManifestContent_";
	public static final String RETRY_INTERVAL_TAG = PREFIX_TAG + "retryInterval_";
	public static final String RESOURCE_PROVIDER_INIT_TAG = PREFIX_TAG + "resourceProviderInit_";
	public static final String MAX_RESOLUTION_TAG = PREFIX_TAG + "maxResolution_";
	public static final String MAX_CLIENT_SIDE_AD_BITRATE_TAG = PREFIX_TAG + "maxClientSideAdBitrate_";
	public static final String MAX_FRAME_RATE_TAG = PREFIX_TAG + "maxFrameRate_";
	public static final String CUSTOM_AD_PARAM_TAG = PREFIX_TAG + "customAdParams_";
	public static final String CUSTOM_SNAPSHOT_METADATA_TAG = PREFIX_TAG + "customSnapshotMetadata_";
	public static final String MAX_REDIRECTS_TAG = PREFIX_TAG + "maxRedirects_";
	public static final String INITIAL_AUDIO_SELECTION_TAG = PREFIX_TAG + "initialAudioSelection_";
	public static final String LOAD_TIME_TAG = PREFIX_TAG + "loadTime_";
	public static final String CALLBACK_METHOD_TAG = PREFIX_TAG + "callable_";
	public static final String BITRATE_RESET_TIME_TAG = PREFIX_TAG + "resourceDoneTime_";
	public static final String BITRATE_ADJUSTED_TAG = PREFIX_TAG + "bitrateAdjusted_";
	public static final String LAST_RESOURCE_BITRATE_RESET_INTERVAL_TAG = PREFIX_TAG + "lastResourceBitrateResetInterval_";
	public static final String HAD_CRITICAL_ERROR_TAG = PREFIX_TAG + "hadCriticalError_";
	public static final String CRITICAL_ERROR_COUNT_TAG = PREFIX_TAG + "criticalErrorCount_";
	public static final String CRITICAL_ERROR_ADDITIONAL_STATS_TAG = PREFIX_TAG + "criticalErrorAdditionalStats_";
	public static final String SEEK_BITRATE_ADJUSTMENT_TAG = PREFIX_TAG + "postSeekBitrateAdjustment_";
	public static final String AD_COUNT_TAG = PREFIX_TAG + "adCount_";
	public static final String USE_SOFTWARE_CODEC_TAG = PREFIX_TAG + "useSoftwareDecoder_";
	public static final String SUPPORTS_LOW_LATENCY_PLAYER_TAG = PREFIX_TAG + "supportslowLatencyPlayer";
	public static final String ENABLE_CDN_HEADER_CHECK_TAG = PREFIX_TAG + "enableCdnHeaderCheck_";
	public static final String HTTP_VERSION_TAG = PREFIX_TAG + "httpVersion_";
	public static final String MULTI_PERIOD_DASH_TAG = PREFIX_TAG + "multuPeriodDash_";
	public static final String DRM_KEY_LOAD_COUNT_TAG = PREFIX_TAG + "drmKeyLoadCount_";
	public static final String HDR_FILTER_TAG = PREFIX_TAG + "hdrFilter";
	public static final String BACKGROUND_FOREGROUND_REWIND_TAG = PREFIX_TAG + "backgroundForegroundRewind";
	public static final String DISABLE_PLAYER_EVENTS_TAG = PREFIX_TAG + "enablePlayerEvents_";
	public static final String AD_HOLIDAY_TAG = PREFIX_TAG + "adHoliday_";
	public static final String USER_SEEK_OPERATION_TAG = PREFIX_TAG + "userSeek_";
	public static final String AD_POD_COUNT_TAG = PREFIX_TAG + "adPodCount_";
	public static final String DEFAULT_LANGUAGE_CODE_TAG = PREFIX_TAG + "defaultLanguageCode";
	public static final String RELEASE_PLAYER_ON_BACKGROUND_TAG = PREFIX_TAG + "releasePlayerOnBackground";
	public static final String POSITION_DISCONTINUITY_TAG = PREFIX_TAG + "positionDiscontinuity_";
	public static final String DISABLE_PREMIUM_AUDIO_TAG = PREFIX_TAG + "disablePremiumAudio";
	public static final String DISABLE_PREMIUM_AUDIO_FOR_ADS_TAG = PREFIX_TAG + "disablePremiumAudioForAds";
	public static final String LIMIT_PREMIUM_AUDIO_TAG = PREFIX_TAG + "limitPremiumAudio";
	public static final String TRACKING_CLASS_MAPPING_TAG = PREFIX_TAG + "trackingClassMap_";
	public static final String TRACKING_ID_TAG = PREFIX_TAG + "trackingId";
	public static final String TRACKING_INIT_TAG = PREFIX_TAG + "trackerInit_";
	public static final String TRACKING_PLAYER_ID_TAG = PREFIX_TAG + "trackingPlayerId_";
	/**
	 * Also lacks the _TAG suffix, so isReservedIdTag skips it; in partial mode an id containing it
	 * is still caught through PREFIX_TAG.
	 */
	public static final String BUFFERING_TIMEOUT = PREFIX_TAG + "bufferingTimeout_";
	public static final String SESSION_DATA_TAG = PREFIX_TAG + "sessionData";
	public static final String STAT_DATA_TAG = PREFIX_TAG + "statisticsData";
	public static final String SEEK_OPERATION_COUNT_TAG = PREFIX_TAG + "seekOperationCount_";
	public static final String ALL_ADS_SKIPPABLE_TAG = PREFIX_TAG + "allAdsSkippable";
	public static final String CUSTOM_PLAYER_TAG = PREFIX_TAG + "customPlayer_";
	public static final String DONE_SENT_TAG = PREFIX_TAG + "doneSent_";
	public static final String APPLICATION_DATA_TAG =  PREFIX_TAG + "applicationData";
	public static final String AUTO_RELOAD_TAG = PREFIX_TAG + "autoReload_";
	public static final String AUTO_RELOAD_COUNT_TAG = PREFIX_TAG + "autoReloadCount_";
	public static final String LAST_LOADED_URL_TAG = PREFIX_TAG + "lastLoadedUrl_";
	public static final String LAST_ID3_ID_TAG = PREFIX_TAG + "lastId3Id_";
	public static final String EXTRA_DATA_TAG = PREFIX_TAG + "extraData_";
	public static final String ID3_COUNT_TAG = PREFIX_TAG + "id3Count_";
	public static final String ID3_ENABLE_TAG = PREFIX_TAG + "id3Enable_";
	public static final String ID3_PRIV_OWNERS_TAG = PREFIX_TAG + "id3PrivOwners_";
	public static final String VIDEO_TRACK_TAG = PREFIX_TAG + "videoTrack_";
	public static final String AUDIO_TRACK_TAG = PREFIX_TAG + "audioTrack_";
	public static final String XML_PARSER_INSTANCE_TAG = PREFIX_TAG + "xmlParser_";
	public static final String HDMI_SWITCH_TAG = PREFIX_TAG + "hdmiSwitch";
	public static final String CACHE_MANIFESTS_TAG = PREFIX_TAG + "cacheManifests_";
	public static final String SEGMENT_SIZE_TAG = PREFIX_TAG + "segmentSize_";
	public static final String COOKIE_JAR_TAG = PREFIX_TAG + "cookieJar_";
	public static final String PRIORITY_TASK_MANAGER_TAG = PREFIX_TAG + "priorityTaskManager_";
	public static final String DISCONTINUITY_COUNT_TAG = PREFIX_TAG + "discontinuityCount_";
	public static final String PLAYER_RUNNABLE_TAG = PREFIX_TAG + "playerRunnable_";
	public static final String DOWNLOADER_TAG = PREFIX_TAG + "downloader_";
	public static final String SCALING_MODE_TAG = PREFIX_TAG + "scalingMode_";
	public static final String VOLUME_MUTE_SETTING_TAG = PREFIX_TAG + "volumeMute_";
	public static final String VOLUME_LEVEL_SETTING_TAG = PREFIX_TAG + "volumeLevel_";
	public static final String PLAYER_SURFACE_TAG = PREFIX_TAG + "playerSurface_";
	public static final String SET_VIDEO_SURFACE_TAG= PREFIX_TAG + "setVideoSurface_";
	public static final String SET_SPHERICAL_SURFACE_TAG= PREFIX_TAG + "setSphericalSurface_";
	public static final String CLEAR_LAST_VIDEO_FRAME_TAG= PREFIX_TAG + "clearLastVideoFrame_";
	/**
	 * This name and the next end without _TAG, so neither value is compared on its own by
	 * isReservedIdTag.
	 */
	public static final String ENABLE_EMBEDDED_CAPTIONS_FOR_NON_LIVE = PREFIX_TAG + "enableEmbeddedCaptionsForNonLive_";
	public static final String DISABLE_NON_EMBEDDED_CAPTIONS_FOR_LIVE = PREFIX_TAG + "disableNonEmbeddedCaptionsForLive_";
	public static final String HAS_CAPTIONS_TAG = PREFIX_TAG + "hasCaptions_";
	public static final String EXTERNAL_DRM_SESSION_MANAGER_TAG = PREFIX_TAG + "externalDrmSessionManager_";
	
	/**
	 * Created on first use by getInstance and kept for the life of the class; its name does not
	 * end in _TAG, so the reflective scan skips it.
	 */
	private static InternalIDs thisInstance = null;
	
	/**
	 * Locking on the class object means concurrent callers create at most one instance. The
	 * instance is only passed to Field.get, and every _TAG field is static, so Java ignores the
	 * object argument when reading them.
	 */
	private static InternalIDs getInstance() {
		synchronized(InternalIDs.class) {
			if(thisInstance == null) {
				thisInstance = new InternalIDs();
			}
			return thisInstance;
		}
	}
	
	/**
	 * Returns true when sId collides with a reserved key. With completeId true the id must equal a
	 * key exactly; with it false the id only needs to contain a key anywhere. A null sId returns
	 * false in exact mode, because equals(null) is false for every value. In partial mode it
	 * returns true, because the NullPointerException from contains is caught and treated as
	 * reserved. The result does not depend on which field matched first, since any match or
	 * failure stops the scan with true.
	 */
	public static boolean isReservedIdTag(String sId, boolean completeId) {
		boolean isRestrictedValue = false;

		//Check whether the ID represents a restricted ID 
		Field[] fields = InternalIDs.class.getDeclaredFields();
		for(Field field : fields) {
			// Upper-casing makes the suffix check ignore case in the field name. The constants are
			// already upper case, so this selects exactly the names ending in "_TAG" and leaves
			// out names such as DRM_KEY_ROTATION.
			if (field.getName().toUpperCase().endsWith("_TAG")) {
				String value;
				try {
					// Every _TAG field here is a String, so the cast succeeds. A field of another
					// type would throw ClassCastException, which the catch below turns into a
					// reserved result.
					value = (String)field.get(getInstance());
					// Each value is a non-null concatenation of constants. The check only matters
					// if a _TAG field were ever left null, in which case that field is skipped
					// rather than matched.
					if (value != null) {
						if(completeId) {
							//If completeID, make sure the value is exactly as stored
							if(value.equals(sId)) {
								isRestrictedValue = true;
								// Stops at the first match, since one match is enough to decide
								// the result.
								break;
							}
						} else {
							//Otherwise, check to see if the values matched partially
							if(sId.contains(value)) {
								isRestrictedValue = true;
								// Same early exit as the exact branch.
								break;
							}
						}
					}
				} catch (Exception e) {
					//A field that cannot be read or compared is treated as reserved
					isRestrictedValue = true;
					// Besides reflective access errors, this path also catches the
					// NullPointerException thrown when sId is null in partial mode, so a null id
					// is reported as reserved there.
					break;
				}
			}
		}
		
		// False only when every _TAG field was read without error and none matched under the
		// chosen mode.
		return isRestrictedValue;
	}
}
