package com.galsavio.android.uvp.player.dao;

import android.annotation.SuppressLint;
import android.content.Context;

import com.galsavio.android.uvp.player.core.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data describing a video content item handled by a player
 * 
 */
public final class VideoData implements Serializable {

	private static final String className = VideoData.class.getName();

	/*
	 * Metadata fields
	 */
	/**
	 * Ads stream path pods metadata field
	 */
	public static final int METADATA_AD_PODS = 200;
	/**
	 * Ads only stream metadata field
	 */
	public static final int METADATA_AD_ONLY = 202;
	/**
	 * Type of playback 
	 * Supported types: {@link #METADATA_VR360_3D METADATA_VR360_3D},{@link #METADATA_VR360_STEREOSCOPIC METADATA_VR360_STEREOSCOPIC}
	 */
	public static final int METADATA_PLAYBACK_TYPE = 400;
	/**
	 * Estimated bitrate
	 */
	public static final int METADATA_CALCULATED_BITRATE = 402;
	/**
	 * Number of dropped frames
	 */
	public static final int METADATA_PLAYBACK_DROPPED_FRAMES = 403;
	/**
	 * Number of playback state changes
	 */
	public static final int METADATA_PLAYBACK_STATE_CHANGES = 404;
	/**
	 * Current state of playback
	 */
	public static final int METADATA_PLAYBACK_STATE = 405;
	/**
	 * Number of auto reload counts
	 */
	public static final int METADATA_AUTO_RELOAD_COUNT = 406;
	/**
	 * Dimensions of playback
	 */
	public static final int METADATA_PLAYBACK_DIMENSIONS = 408;
	/**
	 * Time to first frame 
	 */
	public static final int METADATA_TIME_TO_FIRST_FRAME = 409;	
	/**
	 * Position where playback resumes
	 */
	public static final int METADATA_RESUME_POSITION = 410;
	/**
	 * Number of frames in playback
	 */
	public static final int METADATA_PLAYBACK_FRAMES_COUNT = 411;
	/**
	 * Percentage of time buffered 
	 */
	public static final int METADATA_BUFFERED_PERCENTAGE = 412;
	/**
	 * Codec used in video playback
	 */
	public static final int METADATA_VIDEO_CODEC = 413;
	/**
	 * Codec used in audio playback
	 */
	public static final int METADATA_AUDIO_CODEC = 414;
	/**
	 * Percentage of CPU used
	 */
	public static final int METADATA_CPU_USAGE = 415;
	/**
	 * Number of segments used
	 */
	public static final int METADATA_SEGMENT_COUNT = 416;	
	/**
	 * Loading time on segments
	 */
	public static final int METADATA_SEGMENT_LOAD_TIME = 417;
	/**
	 * Loading time of external resource provider
	 */
	public static final int METADATA_RESOURCE_PROVIDER_LOAD_TIME = 418;
	/**
	 * Maximum connection evictions
	 */
	public static final int METADATA_CONNECTION_POOL_EVICT_COUNT = 419;
	/**
	 * Amount of cached data
	 */
	public static final int METADATA_CACHED_CONTENT = 420;
	/**
	 * Number of buffering occurrences
	 */
	public static final int METADATA_BUFFERING_COUNT = 421;
	/**
	 * Time on request over the network
	 */
	public static final int METADATA_NETWORK_REQUEST_TIME = 422;
	/**
	 * Buffering time 
	 */
	public static final int METADATA_BUFFERING_TIME = 423;
	
	/**
	 * Amount of buffered data
	 */
	public final static int METADATA_BUFFERED_DURATION = 1000;
	/**
	 * Pause duration
	 */
	public final static int METADATA_PAUSE_DURATION = 600;
	/**
	 * Seek duration
	 */
	public final static int METADATA_SEEK_DURATION = 601;
	/**
	 * Playback position
	 */
	public final static int METADATA_PLAYBACK_POSITION = 602;
	/**
	 * Pause time
	 */
	public final static int METADATA_PAUSE_TIME = 603;
	/**
	 * Initialization time
	 */
	public final static int METADATA_INIT_TIME = 604;
	/**
	 * Total time loading and playing 
	 */
	public final static int METADATA_TOTAL_TIME = 605;
	/**
	 * Selected tracks by the zone player
	 */
	public final static int METADATA_SELECTED_TRACKS = 608;
	/**
	 * Video's framerate during playback 
	 */
	public final static int METADATA_PLAYBACK_FRAMERATE = 609;
	/**
	 * Amount of bytes of data loaded
	 */
	public final static int METADATA_PLAYBACK_BYTES_LOADED = 610;
	
	/**
	 * Playback bit rate 
	 */
	public final static int METADATA_PLAYBACK_BITRATE = 401;
	/**
	 * Memory used
	 */
	public final static int METADATA_MEMORY_USAGE = 501;
	/**
	 * Video dimensions
	 */
	public final static int METADATA_DIMENSIONS = 502;
	/**
	 * Device name and OS version 
	 */
	public final static int METADATA_ID_PLATFORM = 900;
	/**
	 * User agent
	 */
	public final static int METADATA_USER_AGENT = 901;
	/**
	 * State of whether network is active or not 
	 */
	public final static int METADATA_NETWORK_STATE = 902;
	/**
	 * Name of video resource provider
	 */
	public final static int METADATA_RESOURCE_PROVIDER = 903;

	
    /**
     * VR 360 - metadata for indicating initial view at angle, Heading (azimuthal angle or longitude)
     */
	public final static int METADATA_VR360_INITIAL_YAW = 700;
	/**
	 * VR 360 - metadata for indicating initial view at angle, Pitch (elevation angle or latitude)
	 */
	public final static int METADATA_VR360_INITIAL_PITCH = 701;
	/**
	 * VR 360 - metadata for keeping track of streaming frame rate  
	 */
	public final static int METADATA_VR360_FRAME_RATE = 703;
	/**
	 * VR 360 - metadata for keeping track of dropped frames
	 */
	public final static int METADATA_VR360_PLAYBACK_DROPPED_FRAMES = 704;
	/**
	 * VR 360 - metadata for keeping track of stereoscopic type {@link #METADATA_VR360_3D METADATA_VR360_3D}
	 */
	public final static int METADATA_VR360_STEREOSCOPIC = 702;
	/**
	 * VR 360 - metadata for 3D video rendered in 360 player {@link #METADATA_VR360_3D METADATA_VR360_3D}
	 */
	public final static int METADATA_VR360_3D = 705;
	

	
	private final long resourceId;
	
	// Data
	private List<VideoAd> adList = new ArrayList<VideoAd>();
	private final Map<Integer, Object> metadata;
	private final Map<String,String> subtitleUris;
	private final Map<String,String> parameters;
	private String playerId = null;
	private final Map<String, Object> customMetadata;

	/**
	 * Every map is created here and never set again, so clone can fill the copy's maps in place
	 * and the getters never return null.
	 */
	@SuppressLint("UseSparseArrays")
	public VideoData(long resourceId) {
		this.metadata = new HashMap<Integer, Object>();
		this.subtitleUris = new HashMap<String, String>();
		this.parameters = new HashMap<String, String>();
		this.customMetadata = new HashMap<String, Object>();
		// The DRM block always exists from construction on, so getDrm never returns null unless
		// setAdList-style replacement is added later.
		this.drm = new DRM();
		this.contentUri = null;
		this.contentExternalId = null;
		this.contentId = null;
		this.offlinePlayback = false;
		this.offlineDownload = false;
		this.preloadingThumbnails = false;
		this.localAssetFlag = false;
		this.resourceId = resourceId;
	}

	/**
	 * Creates a copy of a previously created object
	 */
	@Override
	public VideoData clone() {
		// Builds the copy through the constructor so it gets its own fresh maps and DRM object
		// before fields are copied over.
		VideoData videoData = new VideoData(this.resourceId);
		videoData.adFlag = this.adFlag;
		// Ads are cloned one by one, so edits to the copy's ads leave this object's ads untouched.
		for (VideoAd va : this.adList) {
			videoData.adList.add(va.clone());
		}
		videoData.playerId = this.playerId;
		videoData.name = this.name;
		videoData.title = this.title;
		videoData.autoPlay = this.autoPlay;
		videoData.autoPlayLoad = this.autoPlayLoad;
		videoData.contentExternalId = this.contentExternalId;
		videoData.contentId = this.contentId;
		videoData.contentSourceId = this.contentSourceId;
		videoData.contentType = this.contentType;
		videoData.contentUri = this.contentUri;
		// The single video ad may be null, so it is cloned only when present.
		videoData.videoAd = (this.videoAd != null ? this.videoAd.clone() : null);
		videoData.maxBitrate = this.maxBitrate;
		videoData.minBitrate = this.minBitrate;
		videoData.startBitrate = this.startBitrate;
		videoData.currentBitrate = this.currentBitrate;
		videoData.playing = this.playing;
		videoData.live = this.live;
		videoData.playerPosition = this.playerPosition;
		videoData.initialized = this.initialized;
		videoData.vr360Flag = this.vr360Flag;
		videoData.offlinePlayback = this.offlinePlayback;
		videoData.offlineDownload = this.offlineDownload;
		// Plain fields are copied by value; the context is not copied, so the clone starts with a
		// null context.
		videoData.onlineDrmKeys = this.onlineDrmKeys;
		videoData.disableDashCaptions = this.disableDashCaptions;
		videoData.disableDashMetadata = this.disableDashMetadata;
		videoData.preloadingThumbnails = this.preloadingThumbnails;
		videoData.localAssetFlag = this.localAssetFlag;
		
		// The DRM block gets its own copy, so changing the clone's DRM parameters does not change
		// this object.
		videoData.drm = drm.clone();
		for (String key : this.subtitleUris.keySet()) {
			videoData.subtitleUris.put(key, this.subtitleUris.get(key));
		}
		// Map entries are copied into new maps, but the values themselves are shared, so mutable
		// metadata objects stay common to both.
		for (Integer key : this.metadata.keySet()) {
			videoData.metadata.put(key, this.metadata.get(key));
		}
		for (String key : this.parameters.keySet()) {
			videoData.parameters.put(key, this.parameters.get(key));
		}
		for (String key : this.customMetadata.keySet()) {
			videoData.customMetadata.put(key, this.customMetadata.get(key));
		}
		return videoData;
	}
	
	/**
	 * Sets the player's ID
	 * @param key
	 * @param playerId
	 */
	public void setPlayerId(String key, String playerId) {
		// Only callers holding the internal method key can change the value; any other key is
		// ignored without error, and a null key throws.
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.playerId = playerId;
		}
	}
	
	/**
	 * Retrieves the player's ID
	 * @return
	 */
	public String getPlayerId() {
		return this.playerId;
	}

	
	private String contentSourceId = null;
	
	/**
	 * Flag for checking if the zone content is a local asset
	 */
	private boolean localAssetFlag;
	
	/**
	 * Retrieves flag for checking if the zone content is a local asset
	 * @return
	 */
	public boolean isLocalAssetFlag(){
		return localAssetFlag;
	}
	
	/**
	 * Sets the zone's localAssetFlag
	 * @param localAssetFlag
	 */
	public void setLocalAssetFlag(boolean localAssetFlag){
		this.localAssetFlag = localAssetFlag;
	}
	
	/**
	 * Flag to disable DASH captions
	 */
	private boolean disableDashCaptions;
	
	/**
	 * Sets the flag to disable DASH captions
	 * @param disableDashCaptions
	 */
	public void setDisableDashCaptions(String key, boolean disableDashCaptions){
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.disableDashCaptions = disableDashCaptions;
		}
	}
	
	/**
	 * Retrieves the flag to disable DASH captions
	 * @return
	 */
	public boolean isDisableDashCaptions(){
		return this.disableDashCaptions;
	}
	
	/**
	 * Flag to disable DASH metadata
	 */
	private boolean disableDashMetadata;
	
	/**
	 * Sets the flag to disable DASH metadata
	 * @param disableDashMetadata
	 */
	public void setDisableDashMetadata(String key, boolean disableDashMetadata){
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.disableDashMetadata = disableDashMetadata;
		}
	}
	
	/**
	 * Retrieves the flag to disable DASH metadata
	 * @return
	 */
	public boolean isDisableDashMetadata(){
		return this.disableDashMetadata;
	}
	
	/**
	 * Flag to allow retrieval of DRM keys during DRM content playback
	 */
	private boolean onlineDrmKeys;
	
	/**
	 * Gets flag to allow retrieval of DRM keys during DRM content playback
	 * @return
	 */
	public boolean isOnlineDrmKeys(){
		return onlineDrmKeys;
	}
	
	/**
	 * Sets flag to allow retrieval of DRM keys during DRM content playback
	 * @param onlineDrmKeys
	 */
	public void setOnlineDrmKeys(String key, boolean onlineDrmKeys){
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.onlineDrmKeys = onlineDrmKeys;
		}
	}
	
	/**
	 * Flag to allow retrieval of thumbnails
	 */
	private boolean preloadingThumbnails;
	
	/**
	 * Flag to allow retrieval of thumbnails
	 */
	public boolean isPreloadingThumbnails(){
		return this.preloadingThumbnails;
	}
	
	/**
	 * Sets the thumbnail preloading flag
	 * @param preloadingThumbnails
	 */
	public void setPreloadingThumbnails(boolean preloadingThumbnails){
		this.preloadingThumbnails = preloadingThumbnails;
	}
	
	/**
	 * Auto load of the zone
	 */
	private boolean autoPlayLoad = true;
	
	/**
	 * True if the zone player should auto load itself 
	 * @return
	 */
	public boolean isAutoPlayLoad(){
		return autoPlayLoad;
	}
	
	/**
	 * Sets the zone's autoplay load
	 * @param autoPlayLoad
	 */
	public void setAutoPlayLoad(String key, boolean autoPlayLoad){
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.autoPlayLoad = autoPlayLoad;
		}
	}
	
	/**
	 * Offline playback flag
	 */
	private boolean offlinePlayback;
	
	/**
	 * Flag to determine whether a stream should be downloaded before playback
	 */
	private boolean offlineDownload = false;
	
	/**
	 * True if the video is being played back offline
	 * @return true if the video is being played back offline
	 */
	public boolean isOfflinePlayback() {
		return this.offlinePlayback;
	}
	
	/**
	 * Sets offline play mode on or off 
	 * @param offlinePlayback on/off
	 */
	public void setOfflinePlayback(String key, boolean offlinePlayback) {
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.offlinePlayback = offlinePlayback;
		}
	}

	/**
	 * True if stream offline download is enabled
	 * @return true/false - stream offline download enabled/disabled
	 */
	public boolean isOfflineDownload() {
		return this.offlineDownload;
	}

	/**
	 * Enables/disables stream offline download functionality. See {@link #isOfflineDownload isOfflineDownload} for details 
	 * @param offlineDownload true/false - stream offline download enabled/disabled
	 */
	public void setOfflineDownload(String key, boolean offlineDownload) {
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.offlineDownload = offlineDownload;
		}
	}

	/**
	 * True if the zone player should go into autoplay mode 
	 * @return
	 */
	public boolean isAutoPlay() {
		return autoPlay;
	}

	/**
	 * Sets the zone's autoplay
	 * @param autoPlay
	 */
	public void setAutoPlay(String key, boolean autoPlay) {
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.autoPlay = autoPlay;
		}
	}

	/**
	 * Auto play mode of the zone
	 */
	private boolean autoPlay = true;

	/**
	 * Retrieves custom metadata for the asset, generated by user if any
	 * @param key
	 * @return
	 */
	public Object getCustomMetadata(String key) {
		// Returns null both for a missing key and for a key stored with a null value.
		return customMetadata.get(key);
	}
	
	/**
	 * Sets the custom metadata with the given key
	 * @param key
	 * @param value
	 */
	public void setCustomMetadata(String key, Object value) {
		// Unlike most setters here, this one needs no internal method key.
		this.customMetadata.put(key, value);
	}

	/**
	 * The content source ID
	 * @return
	 */
	public String getContentSourceId(){
		return this.contentSourceId;
	}

	/**
	 * Sets the content source ID for a particular zone
	 * @param key The security key (see {@link com.galsavio.android.uvp.player.core.util.Util#getInternalMethodKeyTag() getInternalMethodKeyTag})
	 * @param contentSourceId The content source ID
	 */
	public void setContentSourceId(String key, String contentSourceId){
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.contentSourceId = contentSourceId;
		}
	}

	/**
	 * The resource ID of the zone
	 * @return The resource ID of the zone
	 */
	public long getResourceId() {
		return resourceId;
	}

	/** 
	 * Flag for 360 rendering of the stream
	 */
	private boolean vr360Flag = false;
	
	/**
	 * Sets the 360 Flag
	 * @param vr360Flag
	 */
	public void setVR360Flag(String key, boolean vr360Flag) {
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.vr360Flag = vr360Flag;
		}
	}

	/**
	 * Checks if the zone is a VR360 
	 * @return
	 */
	public boolean isVR360() {
		return vr360Flag;
	}
	
	/**
	 * Live stream flag
	 */
	private boolean live = false;

	/**
	 * Sets the live flag
	 * @param live
	 */
	public void setLive(boolean live) {
		this.live = live;
	}

	/**
	 * Playing state 
	 */
	private boolean playing = false;
	/**
	 * Checks if the video is playing 
	 * @return true: player is playing 
	 */
	public boolean isPlaying() {
		return playing;
	}
	/**
	 * Sets the playing state of the player
	 * @param playing true if playing is active
	 */
	public void setPlaying(String key, boolean playing) {
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.playing = playing;
		}
	}


	/**
	 * Adds a metadata object to the video content (see 
	 * {@link #METADATA_PLAYBACK_BITRATE},
	 * {@link #METADATA_PLAYBACK_POSITION},
	 * {@link #METADATA_PLAYBACK_TYPE}
	 * ) 
	 * @param key
	 * @param metadataId
	 * @param metadataObj
	 */
	public void setMetadata(String key, Integer metadataId, Object metadataObj) {
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.metadata.put(metadataId, metadataObj);
		}
	}

	/**
	 * Adds a parameter as a key/value pair
	 * @param key
	 * @param value
	 */
	public void setParameter(String key, String value) {
		// Needs no internal method key; a repeated key replaces the earlier value.
		this.parameters.put(key, value);
	}

	/**
	 * Retrieves the parameter list
	 * @return
	 */
	public Map<String,String>  getParameters() {
		// Returns the live map, so callers can change parameters without going through
		// setParameter.
		return this.parameters;
	}

	/**
	 * Removes the subtitle with the given key
	 * @param key
	 * @param language
	 */
	public void clearSubtitle(String key, String language) {
		// A null language is ignored rather than passed to the map.
		if (key.equals(Util.getInternalMethodKeyTag())) {
			if (language != null) {
				this.subtitleUris.remove(language);	
			}
		}
	}

	/**
	 * Sets the subtitle with the given parameters; an empty URI removes the language
	 * @param key
	 * @param language
	 * @param subtitleUri
	 */
	public void setSubtitleUri(String key, String language, String subtitleUri) {
		// A null language returns before the key is checked, so a null key does not throw in this
		// case.
		if (language == null) {
			return;
		}
		if (key.equals(Util.getInternalMethodKeyTag())) {
			// Null or empty URIs remove the language instead of storing an unusable entry, so
			// every stored URI is non-empty.
			if (subtitleUri != null && subtitleUri.length() > 0) {
				this.subtitleUris.put(language, subtitleUri);
			}
			else {
				this.subtitleUris.remove(language);
			}
		}
	}

	/**
	 * Is the player in ad state?
	 */
	private boolean adFlag = false; 

	// Stream specific data
	/**
	 * Video ad associated with the content
	 */
	private VideoAd videoAd = null;
	// Player data
	/**
	 * Main video playerPosition
	 */
	private long playerPosition = -1;
	/**
	 * Is the stream initialized
	 */
	private boolean initialized = false;

	/**
	 * Sets the video ad
	 * @param videoAd
	 */
	public void setVideoAd(String key, VideoAd videoAd) {
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.videoAd = videoAd;
		}
	}

	/**
	 * Retrieves the video ad
	 * @return
	 */
	public VideoAd getVideoAd() {
		return videoAd;
	}

	/**
	 * Sets the player position
	 * @param playerPosition
	 */
	public void setPlayerPosition(String key, long playerPosition) {
		if (key.equals(Util.getInternalMethodKeyTag())) {
			this.playerPosition = playerPosition;
		}
	}

	/**
	 * Retrieves the player position
	 * @return
	 */
	public long getPlayerPosition() {
		return playerPosition;
	}

	/** 
	 * Content Title
	 */
	private String title = "";
	/**
	 * Sets the Content Title
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title; 	
	}
	/**
	 * Retrieves the title of the stream
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Requested max bitrate 
	 */
	private long maxBitrate = 0;

	/**
	 * Retrieves the maximum bitrate 
	 * @return
	 */
	public long getMaxBitrate() {
		return maxBitrate;
	}

	/**
	 * Requested minimum bitrate 
	 */
	private long minBitrate = 0;

	/**
	 * Retrieves the minimum bitrate 
	 * @return
	 */
	public long getMinBitrate() {
		return minBitrate;
	}

	/**
	 * Initial bitrate 
	 */
	private long startBitrate = 0L; 

	public void setMaxBitrate(long maxBitrate) {
		this.maxBitrate = maxBitrate;
	}

	public void setMinBitrate(long minBitrate) {
		this.minBitrate = minBitrate;
	}

	public void setStartBitrate(long startBitrate) {
		this.startBitrate = startBitrate;
	}

	public long getStartBitrate() {
		return startBitrate;
	}

	/**
	 * Current bitrate
	 */
	private long currentBitrate = 0;

	/**
	 * Retrieves the metadata map for the given security key
	 * @param key
	 * @return
	 */
	public Map<Integer, Object> getMetadata(String key) {
		// Returns the live metadata map for the internal key, and null for any other key, so
		// callers must check for null.
		if (key.equals(Util.getInternalMethodKeyTag())) {
			return this.metadata;
		}
		return null;
	}

	/**
	 * Retrieves the metadata object for the given key
	 * @param key
	 * @return
	 */
	public Object getMetadata(Integer key) {
		// Needs no key, so any caller can read single entries even though only keyed callers can
		// write them.
		return this.metadata.get(key);
	}

	/**
	 * Checks if the the zone is an ad
	 * @return
	 */
	public boolean getAdFlag() {
		return adFlag;
	}

	/**
	 * Sets the adFlag of the zone
	 * @param adFlag
	 */
	public void setAdFlag(String methodKey, boolean adFlag) {
		if (methodKey.equals(Util.getInternalMethodKeyTag())) {
			this.adFlag = adFlag;
		}
	}



	/**
	 * Checks if the live flag is set
	 * @return
	 */
	public boolean getLiveFlag() {
		return live;
	}

	/**
	 * Name of the stream
	 */
	private String name = "";

	/**
	 * Name of the stream
	 * <b>note:</b> used only for internal purposes
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the stream
	 * <b>note:</b> used only for internal purposes
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Retrieves the list of subtitle languages for closed caption
	 * @return
	 */
	public List<String> getSubtitleLanguages(){
		// Returns a new list, so changes to it do not touch the stored subtitles; order follows
		// the hash map, not insertion.
		return new ArrayList<String>(subtitleUris.keySet());
	}

	/**
	 * Retrieves the list of ads for internal use only 
	 * @param key
	 * @return
	 */
	public List<VideoAd> getAdList(String key) {
		// Returns the live list for the internal key and null for any other key.
		if (key.equals(Util.getInternalMethodKeyTag())) {
			return this.adList;
		}
		return null;
	}
	
	/**
	 * Sets the ads list 
	 * @param key
	 * @param adList
	 */
	public void setAdList(String key, List<VideoAd> adList) {
		if (key.equals(Util.getInternalMethodKeyTag())) {
			// The given list is stored as is, so the caller still shares it after this call.
			this.adList = adList;
		}
	}
	
	/**
	 * Retrieves subtitle URIs keyed by language
	 * @param key
	 * @return
	 */
	public String getSubtitleUri(String key) {
		return this.subtitleUris.get(key);
	}

	/**
	 * Retrieves subtitle Uris
	 * @return
	 */
	public Map<String, String> getSubtitleUriMap() {
		// Returns the live map, which bypasses the key check and the non-empty URI rule of
		// setSubtitleUri.
		return this.subtitleUris;
	}
	
	// Reference to owner
	private transient Context context = null;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** 
	 * Metadata Id associated with this content
	 */
	private String contentId = null;

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String methodKey, String contentId) {
		if (methodKey.equals(Util.getInternalMethodKeyTag())) {
			this.contentId = contentId;
		}
	}

	private String contentExternalId = null;

	public String getContentExternalId() {
		return this.contentExternalId;
	}

	public void setContentExternalId(String methodKey, String contentExternalId) {
		if (methodKey.equals(Util.getInternalMethodKeyTag())) {
			this.contentExternalId = contentExternalId;
		}
	}


	private String contentUri = null;

	/**
	 * URI associated with this content (internal use only)
	 *@return The URI 
	 */
	public String getContentUri() {
		return this.contentUri;
	}

	/**
	 * Sets the content URI (internal use only)
	 * @param contentUri
	 */
	public void setContentUri(String methodKey, String contentUri) {
		if (methodKey.equals(Util.getInternalMethodKeyTag())) {
			this.contentUri = contentUri;
		}
	}

	
    /**
     * Being an inner class, each DRM block keeps a link to the VideoData that created it.
     */
    public final class DRM implements Serializable {
		public static final int DRM_TYPE_STANDARD = 0;
		public static final int DRM_TYPE_WIDEVINE = 1;
    	public static final int DRM_TYPE_PLAYREADY = 2;
    	public static final int DRM_TYPE_CLEARKEY = 3;

    	
    	/*
    	 * Constant to specify the version of Android required for the DRM type to run
    	 */
    	public static final int MIN_SDK = android.os.Build.VERSION_CODES.KITKAT; 
    	
    	
    	/**
    	 * These values start at 101, above the type constants 0 to 3, so they cannot be mistaken
    	 * for a DRM type.
    	 */
    	public static final int DRM_TYPE_WIDEVINE_SECURITY_LEVEL = 101;
    	public static final int DRM_TYPE_WIDEVINE_HDCP_LEVEL = 102;
    	public static final int DRM_TYPE_WIDEVINE_MAX_HDCP_LEVEL = 103;
    	
		private int type;
		private String uri;
		private final Map<String, String> drmParameters = new HashMap<String, String>();
		
		/*
		 * DRM Attributes
		 * Expiry for DRM content license, -1 indicates no limit
		 */
		private long licenseExpiry = -1;
		
		/*
		 * DRM Attributes
		 * Expiry for DRM content playback once it's been started, -1 indicates no limit
		 */
		private long licensePlaybackExpiry = -1;

		/**
		 * Package-private, so only code in this package can create a DRM block.
		 */
		DRM() {
		}
		
		/**
		 * Creates a copy of a previously created object
		 */
		@Override
		public DRM clone() {
			// A copy made here belongs to the same outer object as this one, not to the VideoData
			// being cloned.
			DRM drm = new DRM();
			drm.uri = this.uri;
			drm.type = this.type;
			drm.licenseExpiry = this.licenseExpiry;
			drm.licensePlaybackExpiry = this.licensePlaybackExpiry;
			for (String key : this.drmParameters.keySet()) {
				drm.drmParameters.put(key, this.drmParameters.get(key));
			}
			return drm;
		}
		
		/**
		 * DRM content license expiry
		 * @param licenseExpiry
		 * Expiry for DRM content license, -1 indicates no limit
		 */
		public void setLicenseExpiry(String key, long licenseExpiry) {			
			if (key.equals(Util.getInternalMethodKeyTag())) {
				this.licenseExpiry = licenseExpiry;
			}
		}
		
		/**
		 * DRM content playback expiry once it's been started
		 * @param licensePlaybackExpiry
		 * Expiry for DRM content playback once it's been started, -1 indicates no limit
		 */
		public void setLicensePlaybackExpiry(String key, long licensePlaybackExpiry) {
			if (key.equals(Util.getInternalMethodKeyTag())) {
				this.licensePlaybackExpiry = licensePlaybackExpiry;
			}
		}

		/**
		 * Gets DRM content license expiry
		 * @return
		 */
		public long getLicenseExpiry() {
			return this.licenseExpiry;
		}
		
		/**
		 * Gets DRM content playback expiry once it's been started
		 * @return
		 */
		public long getLicensePlaybackExpiry() {
			return this.licensePlaybackExpiry;
		}
		
		/**
		 * Retrieve's DRM's uri
		 * @return
		 */
		public String getUri() {
			return uri;
		}
		
		/**
		 * Sets DRM's uri
		 * @param uri
		 */
		public void setUri(String methodKey, String uri) {
			if (methodKey.equals(Util.getInternalMethodKeyTag())) {
				this.uri = uri;
			}
		}
		
		/**
		 * Retrieves DRM's type
		 * @return
		 */
		public int getType() {
			return type;
		}
		
		/**
		 * Sets DRM's type
		 * @param type {@link #DRM_TYPE_CLEARKEY},{@link #DRM_TYPE_WIDEVINE},{@link #DRM_TYPE_WIDEVINE_HDCP_LEVEL},
		 * {@link #DRM_TYPE_WIDEVINE_SECURITY_LEVEL},{@link #DRM_TYPE_WIDEVINE_MAX_HDCP_LEVEL},{@link #DRM_TYPE_PLAYREADY}
		 */
		public void setType(String methodKey, int type) {
			if (methodKey.equals(Util.getInternalMethodKeyTag())) {
				this.type = type;
			}
		}
		
		/**
		 * Adds DRM parameter with a key/value
		 * @param key
		 * @param value
		 */
		public void addDRMParameter(String key, String value) {
			drmParameters.put(key, value);
		}
		
		/**
		 * Retrieves the drm parameters
		 * @return
		 */
		public Map<String, String> getDrmParameters() {
			// Returns the live map, so changes here change this DRM block directly.
			return drmParameters;
		}
		
		@Override
		public String toString() {
			// Any type outside the four known values leaves this empty, giving output like
			// "TYPE=,URI=null".
			String typeName = "";
			switch (type) {
			case DRM_TYPE_STANDARD:
				typeName = "STANDARD";
				break;
			case DRM_TYPE_WIDEVINE:
				typeName = "WIDEVINE";
				break;
			case DRM_TYPE_PLAYREADY:
				typeName = "PLAYREADY";
				break;
			case DRM_TYPE_CLEARKEY:
				typeName = "CLEARKEY";
				break;
			}
			return "TYPE=" + typeName + ",URI=" + uri;
		}
	}

	private DRM drm = null;
	public DRM getDrm() {
		return drm;
	}

	/**
	 * Starts at -1 until a content type is set.
	 */
	private int contentType = -1;
	public int getContentType() {
		return contentType;
	}

	public void setContentType(String methodKey, int contentType) {
		if (methodKey.equals(Util.getInternalMethodKeyTag())) {
			this.contentType = contentType;
		}
	}

	/**
	 * Current stream's bitrate
	 * @return
	 */
	public long getCurrentBitrate() {
		return currentBitrate;
	}

	/**
	 * Sets the current stream's bitrate
	 * @param currentBitrate
	 */
	public void setCurrentBitrate(long currentBitrate) {
		this.currentBitrate = currentBitrate;
	}

	/**
	 * Checks if the zone is initialized
	 * @return
	 */
	public boolean getInitialized() {
		return this.initialized;
	}

	/**
	 * States if the zone is initialized
	 * @param initialized
	 */
	public void setInitialized(String methodKey, boolean initialized) {
		if (methodKey.equals(Util.getInternalMethodKeyTag())) {
			this.initialized = initialized;
		}
	}

	/**
	 * Generates the video data information as a String
	 */
	@Override
	public String toString() {
		// Null text fields print as empty; the DRM part is guarded too, so this never fails on a
		// missing DRM block.
		return "Id=" + Util.emptyIfNull(this.getContentId()) + 
		",ExtId=" + Util.emptyIfNull(this.getContentExternalId()) +
		",Type=" + Util.getContentTypeString(this.getContentType()) +
		",Live=" + this.getLiveFlag() +
		",Name=[" + Util.emptyIfNull(this.getName()) + 
		"],Title=[" + Util.emptyIfNull(this.getTitle()) +
		"],VR360=" + this.isVR360() +
		",ContentURI=[" + Util.emptyIfNull(this.getContentUri()) +
		"],DRM=[" + Util.emptyIfNull((this.getDrm() != null ? this.getDrm().toString() : "")) + "]";
	}
}
