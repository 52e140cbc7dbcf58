/*
 * Holds one event raised by a video player. Each event has a fixed integer type from the EVENT_
 * constants, a subtype from the EVENT_SUB_ constants and the id of the player that raised it. On
 * top of that it carries either a data payload or an error, two numeric ids, a playback position,
 * a player snapshot, an optional set and custom metadata. Most setters take a key and compare it
 * with Util.getInternalMethodKeyTag; setDataSet takes no key, and setCustomData uses its key to
 * look up metadata rather than as a gate. makeCopy produces a copy marked as a clone. toString
 * turns the type and subtype into a readable TYPE/SUBTYPE label through subTypeToString.
 * CustomEventData is a separate holder that pairs a type, a subtype and an arbitrary payload.
 */
package com.galsavio.android.uvp.player.dao;

import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class UVPEvent implements Serializable
{
    /**
     * Event type codes, stored in type and matched by toString. They run from 1 to 55 with no code
     * 35 (EVENT_DURATION is 34 and EVENT_STAT is 36), and EVENT_CUSTOM stands apart at 99.
     */
    public static final int EVENT_AD = 1;
    public static final int EVENT_CONTENT = 2;
    public static final int EVENT_ID3 = 3;
    public static final int EVENT_PROGRESS = 4;
    public static final int EVENT_TRACK = 5;
    public static final int EVENT_LOAD = 6;
    public static final int EVENT_INIT = 7;
    public static final int EVENT_CLOSED_CAPTION = 8;
    public static final int EVENT_ERROR = 9;
    public static final int EVENT_DONE = 10;
    public static final int EVENT_RESIZE = 11;
    public static final int EVENT_USER = 12;
    public static final int EVENT_BITRATE_SWITCH = 13;
    public static final int EVENT_STATE_CHANGE = 14;
    public static final int EVENT_DESTROY = 15;
    public static final int EVENT_VR360 = 16;
    public static final int EVENT_RESUME = 17;
    public static final int EVENT_BASE_PLAYER = 18;
    public static final int EVENT_AUTO_RELOAD = 19;
    public static final int EVENT_VIDEO_METADATA = 20;
    public static final int EVENT_PLATFORM_METADATA = 21;
    public static final int EVENT_CONFIGURATIONS = 22;
    public static final int EVENT_TRACKERS = 23;
    public static final int EVENT_INTERNAL = 24;
    public static final int EVENT_BUFFER = 25;
    public static final int EVENT_TICKER = 26;
    public static final int EVENT_RESOURCE_PROVIDER = 27;
    public static final int EVENT_AD_POD = 28;
    public static final int EVENT_AUTO_PLAY = 29;
    public static final int EVENT_PLAYLIST = 30;
    public static final int EVENT_MANIFEST = 31;
    public static final int EVENT_OFFLINE = 32;
    public static final int EVENT_CDN = 33;
    public static final int EVENT_DURATION = 34;
    public static final int EVENT_STAT = 36;
    public static final int EVENT_PREVIEW = 37;
    public static final int EVENT_DEBUG = 38;
    public static final int EVENT_CONTROL = 39;
    public static final int EVENT_DECOR = 40;
    public static final int EVENT_PLAYER = 41;
    public static final int EVENT_THUMBNAIL = 42;
    public static final int EVENT_AUDIO_CAPTIONS_TRACKS = 43;
    public static final int EVENT_SEGMENT = 44;
    public static final int EVENT_RELOAD = 45;
    public static final int EVENT_TRACKS = 46;
    public static final int EVENT_AUDIO = 47;
    public static final int EVENT_FALLBACK = 48;
    public static final int EVENT_AD_OVERLAY = 49;
    public static final int EVENT_CHAPTER = 50;
    public static final int EVENT_USER_STATE = 51;
    public static final int EVENT_DISCONTINUITY = 52;
    public static final int EVENT_AD_FETCH = 53;
    public static final int EVENT_RESULT = 54;
    public static final int EVENT_APP_TRACKING = 55;
    public static final int EVENT_CUSTOM = 99;

    /**
     * Subtype codes refine a type. EVENT_SUB_NONE (0) is what the two-argument constructor stores,
     * and subTypeToString returns null for it, so toString prints the type alone. The other codes
     * run from 1 to 43 without gaps, and each of them has a case in subTypeToString.
     */
    public static final int EVENT_SUB_NONE = 0;
    public static final int EVENT_SUB_START = 1;
    public static final int EVENT_SUB_END = 2;
    public static final int EVENT_SUB_PLAY = 3;
    public static final int EVENT_SUB_PAUSE = 4;
    public static final int EVENT_SUB_SEEK = 5;
    public static final int EVENT_SUB_STOP = 6;
    public static final int EVENT_SUB_DATA = 7;
    public static final int EVENT_SUB_READY = 8;
    public static final int EVENT_SUB_ERROR = 9;
    public static final int EVENT_SUB_AUTO = 10;
    public static final int EVENT_SUB_NO_ERROR = 11;
    public static final int EVENT_SUB_FOREGROUND = 12;
    public static final int EVENT_SUB_BACKGROUND = 13;
    public static final int EVENT_SUB_MOVE = 14;
    public static final int EVENT_SUB_CUEPOINTS_READY = 15;
    public static final int EVENT_SUB_AD_FIRST_QUARTILE = 16;
    public static final int EVENT_SUB_AD_MIDPOINT = 17;
    public static final int EVENT_SUB_AD_THIRD_QUARTILE = 18;
    public static final int EVENT_SUB_CREDITED = 19;
    public static final int EVENT_SUB_SKIP = 20;
    public static final int EVENT_SUB_CLICK = 21;
    public static final int EVENT_SUB_SEEK_AUTO_PLAY = 22;
    public static final int EVENT_SUB_CHECK = 23;
    public static final int EVENT_SUB_PREPARE = 24;
    public static final int EVENT_SUB_RESET = 25;
    public static final int EVENT_SUB_RELOAD = 26;
    public static final int EVENT_SUB_FIRST_FRAME = 27;
    public static final int EVENT_SUB_MUTED_AD_PLAY = 28;
    public static final int EVENT_SUB_SEEK_DONE = 29;
    public static final int EVENT_SUB_AD = 30;
    public static final int EVENT_SUB_CONTENT = 31;
    public static final int EVENT_SUB_PERIOD = 32;
    public static final int EVENT_SUB_CHANGE = 33;
    public static final int EVENT_SUB_MUTE = 34;
    public static final int EVENT_SUB_FULLSCREEN = 35;
    public static final int EVENT_SUB_CACHE = 36;
    public static final int EVENT_SUB_INIT = 37;
    public static final int EVENT_SUB_CUEPOINTS_LOADED = 38;
    public static final int EVENT_SUB_PROMO = 39;
    public static final int EVENT_SUB_PROGRESS = 40;
    public static final int EVENT_SUB_LIVE_TO_VOD = 41;
    public static final int EVENT_SUB_LIVE = 42;
    public static final int EVENT_SUB_DVR = 43;

    /**
     * Final and set only by a constructor; together with playerId it is the part of an event that
     * no method can change afterwards.
     */
    private final int type;
    /**
     * Changed after construction only through setSubType with the matching key; makeCopy passes
     * the current value to the copy's constructor.
     */
    private int subType;
    /**
     * Set by setDataSet without a key check and returned as stored; makeCopy does not carry it
     * over, so a copy starts with null here.
     */
    private Set<?> dataSet;
    /**
     * Filled only by setCustomData, either with an unmodifiable view over a map found in
     * ObjectStore or with null; a copy made by makeCopy keeps null.
     */
    private Map<String, CustomData<?>> customMetadataMap;
    private final String playerId;
    /**
     * error and data are kept exclusive: setData nulls error on every call and setError nulls data
     * on every call, whatever key is passed.
     */
    private UVPError error;
    private CustomData<?> data;
    /**
     * resourceId and eventId stay at 0 until their key-gated setters succeed; makeCopy copies both
     * values.
     */
    private long resourceId;
    private long eventId;
    /**
     * Holds whatever PlaybackPosition.makeCopy returned for the value passed to
     * setPlaybackPosition, rather than the caller's reference.
     */
    private PlaybackPosition playbackPosition;
    /**
     * True only on objects built by makeCopy; it makes any later makeCopy on that object return
     * the object itself.
     */
    private boolean isClone;
    /**
     * Stored and copied by reference: neither setSnapshot nor makeCopy makes a new VideoData.
     */
    private VideoPlayer.VideoData snapshot;

    /**
     * Stores the subtype without checking it, so a value outside the EVENT_SUB_ codes is kept and
     * later makes subTypeToString return null.
     */
    public UVPEvent(String playerId, final int uvpEventType, final int uvpEventSubType) 
    {
        this.playerId = playerId;
        this.type = uvpEventType;
        this.subType = uvpEventSubType;
        // These explicit values match the Java field defaults; resourceId, eventId, data,
        // playbackPosition and snapshot are left at their defaults of 0 or null.
        error = null;
        customMetadataMap = null;
        dataSet = null;
        isClone = false;
    }

    /**
     * Behaves like the three-argument constructor called with EVENT_SUB_NONE, so until setSubType
     * succeeds toString shows only the type name.
     */
    public UVPEvent(String playerId, final int uvpEventType)
    {
        this.playerId = playerId;
        this.type = uvpEventType;
        this.subType = EVENT_SUB_NONE;
        error = null;
        customMetadataMap = null;
        dataSet = null;
        isClone = false;
    }

    // Setters taking a key only apply the change when called with the internal method key tag.
    public void setSubType(final String existentialKey, final int uvpEventSubType)
    {
        // The key is compared by calling equals on existentialKey, so a null key throws
        // NullPointerException rather than being ignored; the same holds for every setter here
        // that checks the key.
        if (existentialKey.equals(Util.getInternalMethodKeyTag()))
        {
            this.subType = uvpEventSubType;
        }
    }

    /**
     * Returns the same set that was last passed to setDataSet, or null if setDataSet was never
     * called or was given null.
     */
    public Set<?> getDataSet() {
        return dataSet;
    }

    /**
     * Keeps the caller's set itself, so later changes the caller makes to that set are visible
     * through getDataSet.
     */
    public void setDataSet(Set<?> dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Nothing changes unless the key matches. With a matching key, a null argument clears the
     * field and any other value is replaced by the object its makeCopy returns, so this event
     * never keeps the caller's reference.
     */
    public void setPlaybackPosition(final String existentialKey, final PlaybackPosition playbackPosition)
    {
        if (existentialKey.equals(Util.getInternalMethodKeyTag()))
        {
            // The null branch is needed because makeCopy cannot be called on a null position.
            if(playbackPosition == null)
            {
            	this.playbackPosition = null;
            } else {
            	this.playbackPosition = playbackPosition.makeCopy();
            }
        }
    }

    /**
     * Returns the stored object itself, so a caller that changes it changes this event; a separate
     * object is only made inside setPlaybackPosition and makeCopy.
     */
    public PlaybackPosition getPlaybackPosition()
    {
        return this.playbackPosition;
    }

    /**
     * Returns null until setCustomData finds metadata. The map cannot be modified through this
     * reference because setCustomData wraps it in an unmodifiable view.
     */
    public Map<String, CustomData<?>> getCustomData()
    {
        return this.customMetadataMap;
    }

    /**
     * Reads the object that ObjectStore holds under the name Util.concatenate builds from the
     * fixed prefix and existentialKey, and replaces the field with it or with null. Unlike the
     * other setters the key here is a lookup suffix, not a gate, so every call overwrites the
     * previous map.
     */
    public void setCustomData(final String existentialKey)
    {
        Object customMetadata = ObjectStore.getInstance().get(Util.concatenate("AVIA.customSnapshotMetadata_", existentialKey));
        if (customMetadata != null)
        {
            // The unchecked cast throws ClassCastException if the stored object is not a Map.
            // Collections.unmodifiableMap returns a read-only view, so changes the owner makes
            // later to the stored map still show through getCustomData.
            customMetadataMap = Collections.unmodifiableMap((Map<String, CustomData<?>>)customMetadata);
        }
        else
        {
            customMetadataMap = null;
        }
    }
    
    /**
     * Null until setSnapshot succeeds; a copy returns the same VideoData object as its source.
     */
    public VideoPlayer.VideoData getSnapshot()
    {
        return snapshot;
    }

    /**
     * A matching key with a null snapshot clears the field; a key that does not match leaves the
     * previous snapshot in place.
     */
    public void setSnapshot(final String existentialKey, final VideoPlayer.VideoData snapshot)
    {
        if (existentialKey.equals(Util.getInternalMethodKeyTag()))
        {
            this.snapshot = snapshot;
        }
    }

    /**
     * Non-null only after setError with the matching key and before any later setData call.
     * toString reads the error class from it for EVENT_ERROR.
     */
    public UVPError getError() {
         return this.error;
    }

    public long getResourceId() 
    {
        return resourceId;
    }

    /**
     * A key that does not match leaves the previous id in place, or 0 on a new event.
     */
    public void setResourceId(final String existentialKey, final long resourceId)
    {
        if (existentialKey.equals(Util.getInternalMethodKeyTag()))
        {
            this.resourceId = resourceId;
        }
    }

    /**
     * Set by the constructor and passed on by makeCopy, so a copy reports the same player.
     */
    public String getPlayerId()
    {
        return playerId;
    }

    /**
     * Null on a new event, and null again after any setError call.
     */
    public CustomData<?> getData()
    {
        return this.data;
    }

    /**
     * The key gates only the payload. Clearing error happens outside the key check, so it takes
     * effect on every call.
     */
    public void setData(final String existentialKey, final CustomData<?> data)
    {
        if (existentialKey.equals(Util.getInternalMethodKeyTag()))
        {
            this.data = data;
        }
        this.error = null;
    }

    /**
     * The key gates only the error. Clearing data happens outside the key check, so it takes
     * effect on every call.
     */
    public void setError(final String existentialKey, final UVPError error)
    {
        if (existentialKey.equals(Util.getInternalMethodKeyTag()))
        { 
            this.error = error;
        }
        this.data = null;
    }

    /**
     * 0 until setEventId succeeds; makeCopy copies it to the new event.
     */
    public long getEventId()
    {
        return eventId;
    }

    /**
     * A key that does not match leaves the previous id in place, or 0 on a new event.
     */
    public void setEventId(final String existentialKey, final long eventId)
    {
        if (existentialKey.equals(Util.getInternalMethodKeyTag()))
        {
            this.eventId = eventId;
        }
    }

    /**
     * Final, so an event and every copy made from it keep the type they were built with.
     */
    public int getType()
    {
        return type;
    }

    /**
     * EVENT_SUB_NONE unless the three-argument constructor or a successful setSubType stored
     * something else.
     */
    public int getSubType()
    {
        return subType;
    }

    /**
     * Returns a new event with the same player id, type and subtype. eventId, resourceId, data and
     * snapshot are carried over by reference, and playbackPosition is duplicated through its own
     * makeCopy. error, dataSet and customMetadataMap are not carried over, so they read null on
     * the copy.
     */
    public UVPEvent makeCopy()
    {
        // A clone returns itself. Calling makeCopy twice on an original therefore gives two
        // separate objects, but calling it on either of those returns that same object.
        if (isClone)
        {
            return this;
        }
        UVPEvent copy = new UVPEvent(this.playerId, this.type, this.subType);
        // Set before returning so that any makeCopy on the result takes the early return above.
        copy.isClone = true;
        // The fields are assigned directly rather than through the setters, so no key is needed
        // and setData's clearing of error does not run.
        copy.eventId = this.eventId;
        copy.resourceId = this.resourceId;
        copy.data = this.data;
        copy.snapshot = this.getSnapshot();
        copy.playbackPosition = this.getPlaybackPosition() == null ? null : this.getPlaybackPosition().makeCopy();

        return copy;
    }

    /**
     * Maps subType to the name of its constant for toString. It returns null for EVENT_SUB_NONE
     * and for any value without a case, and toString reads null as "no suffix". The cases are not
     * in numeric order, so look up a code by name.
     */
    private String subTypeToString()
    {
        String subTypeString = null;

        switch (subType)
        {
            case EVENT_SUB_START:
                subTypeString = "EVENT_SUB_START";
                break;
            case EVENT_SUB_END:
                subTypeString = "EVENT_SUB_END";
                break;
            case EVENT_SUB_PLAY:
                subTypeString = "EVENT_SUB_PLAY";
                break;
            case EVENT_SUB_PAUSE:
                subTypeString = "EVENT_SUB_PAUSE";
                break;
            case EVENT_SUB_SEEK:
                subTypeString = "EVENT_SUB_SEEK";
                break;
            case EVENT_SUB_STOP:
                subTypeString = "EVENT_SUB_STOP";
                break;
            case EVENT_SUB_DATA:
                subTypeString = "EVENT_SUB_DATA";
                break;
            case EVENT_SUB_READY:
                subTypeString = "EVENT_SUB_READY";
                break;
            case EVENT_SUB_ERROR:
                subTypeString = "EVENT_SUB_ERROR";
                break;
            case EVENT_SUB_AUTO:
                subTypeString = "EVENT_SUB_AUTO";
                break;
            case EVENT_SUB_NO_ERROR:
                subTypeString = "EVENT_SUB_NO_ERROR";
                break;
            case EVENT_SUB_FOREGROUND:
                subTypeString = "EVENT_SUB_FOREGROUND";
                break;
            case EVENT_SUB_BACKGROUND:
                subTypeString = "EVENT_SUB_BACKGROUND";
                break;
            case EVENT_SUB_CONTENT:
            	subTypeString = "EVENT_SUB_CONTENT";
            	break;
            case EVENT_SUB_AD:
            	subTypeString = "EVENT_SUB_AD";
            	break;
            case EVENT_SUB_SKIP:
            	subTypeString = "EVENT_SUB_SKIP";
            	break;
            case EVENT_SUB_CREDITED:
            	subTypeString = "EVENT_SUB_CREDITED";
                break;
            case EVENT_SUB_CLICK:
            	subTypeString = "EVENT_SUB_CLICK";
                break;
            case EVENT_SUB_AD_MIDPOINT:
            	subTypeString = "EVENT_SUB_AD_MIDPOINT";
                break;
            case EVENT_SUB_AD_THIRD_QUARTILE:
            	subTypeString = "EVENT_SUB_AD_THIRD_QUARTILE";
                break;
            case EVENT_SUB_AD_FIRST_QUARTILE:
            	subTypeString = "EVENT_SUB_AD_FIRST_QUARTILE";
                break;
            case EVENT_SUB_CHANGE:
            	subTypeString = "EVENT_SUB_CHANGE";
            	break;
            case EVENT_SUB_CUEPOINTS_READY:
            	subTypeString = "EVENT_SUB_CUEPOINTS_READY";
                break;
            case EVENT_SUB_MOVE:
            	subTypeString = "EVENT_SUB_MOVE";
            	break;
            case EVENT_SUB_MUTE:
            	subTypeString = "EVENT_SUB_MUTE";
            	break;
            case EVENT_SUB_MUTED_AD_PLAY:
            	subTypeString = "EVENT_SUB_MUTED_AD_PLAY";
            	break;
            case EVENT_SUB_FULLSCREEN:
            	subTypeString = "EVENT_SUB_FULLSCREEN";
            	break;
            case EVENT_SUB_FIRST_FRAME:
            	subTypeString = "EVENT_SUB_FIRST_FRAME";
            	break;
            case EVENT_SUB_SEEK_AUTO_PLAY:
            	// This label drops the underscore between AUTO and PLAY, so the output reads
            	// EVENT_SUB_SEEK_AUTOPLAY for EVENT_SUB_SEEK_AUTO_PLAY.
            	subTypeString = "EVENT_SUB_SEEK_AUTOPLAY";
            	break;
            case EVENT_SUB_RESET:
            	subTypeString = "EVENT_SUB_RESET";
            	break;
            case EVENT_SUB_PERIOD:
            	subTypeString = "EVENT_SUB_PERIOD";
            	break;
            case EVENT_SUB_SEEK_DONE:
            	subTypeString = "EVENT_SUB_SEEK_DONE";
            	break;
            case EVENT_SUB_CHECK:
            	subTypeString = "EVENT_SUB_CHECK";
            	break;
            case EVENT_SUB_PREPARE:
            	subTypeString = "EVENT_SUB_PREPARE";
            	break;
            case EVENT_SUB_RELOAD:
            	subTypeString = "EVENT_SUB_RELOAD";
            	break;
            case EVENT_SUB_CACHE:
            	subTypeString = "EVENT_SUB_CACHE";
            	break;
            case EVENT_SUB_INIT:
            	subTypeString = "EVENT_SUB_INIT";
            	break;
            case EVENT_SUB_CUEPOINTS_LOADED:
            	subTypeString = "EVENT_SUB_CUEPOINTS_LOADED";
            	break;
            case EVENT_SUB_PROMO:
            	subTypeString = "EVENT_SUB_PROMO";
            	break;
            case EVENT_SUB_LIVE_TO_VOD:
            	subTypeString = "EVENT_SUB_LIVE_TO_VOD";
                break;
            case EVENT_SUB_LIVE:
            	subTypeString = "EVENT_SUB_LIVE";
            	break;
            case EVENT_SUB_DVR:
            	subTypeString = "EVENT_SUB_DVR";
            	break;
            case EVENT_SUB_PROGRESS:
            	subTypeString = "EVENT_SUB_PROGRESS";
            	break;
            // EVENT_SUB_NONE shares the default branch, so toString treats an unset subtype and an
            // unknown one the same way.
            case EVENT_SUB_NONE:
            default:
                subTypeString = null;
                break;
        }
        return subTypeString;
    }

    /**
     * Starts from an empty string and appends the type name, then "/" and the subtype name when
     * subTypeToString returns one. For example, EVENT_AD (1) with EVENT_SUB_SKIP (20) gives
     * "EVENT_AD/EVENT_SUB_SKIP", and EVENT_LOAD with EVENT_SUB_NONE gives "EVENT_LOAD". A type
     * value with no case here yields the empty string. The label never includes the player id, the
     * ids, the data or the position.
     */
    @Override
    public String toString()
    {
    	String eventTypeString = "";

    	switch (getType())
    	{
    		case EVENT_AD:
    			eventTypeString += "EVENT_AD";
    			// Every branch except EVENT_ERROR follows this same pattern of type name plus
    			// optional "/subtype"; only the type name differs.
    			final String adSubTypeString = subTypeToString();
    			if (adSubTypeString != null)
    			{
    				eventTypeString += "/" + adSubTypeString;
    			}
    			break;
    		case EVENT_ID3:
    			eventTypeString += "EVENT_ID3";
    			final String id3SubTypeString = subTypeToString(); 
    			if (id3SubTypeString != null)
    			{
    				eventTypeString += "/" + id3SubTypeString;
    			}
    			break;
    		case EVENT_PROGRESS:
    			eventTypeString += "EVENT_PROGRESS";
    			final String progressSubTypeString = subTypeToString(); 
    			if (progressSubTypeString != null)
    			{
    				eventTypeString += "/" + progressSubTypeString;
    			}
    			break;
    		case EVENT_CONTENT:
    			eventTypeString += "EVENT_CONTENT";
    			final String contentSubTypeString = subTypeToString(); 
    			if (contentSubTypeString != null)
    			{
    				eventTypeString += "/" + contentSubTypeString;
    			}
    			break;
    		case EVENT_STATE_CHANGE:
    			eventTypeString += "EVENT_STATE_CHANGE";
    			final String stateChangeSubTypeString = subTypeToString(); 
    			if (stateChangeSubTypeString != null)
    			{
    				eventTypeString += "/" + stateChangeSubTypeString;
    			}
    			break;
    		case EVENT_DESTROY:
    			eventTypeString += "EVENT_DESTROY";
    			final String destroySubTypeString = subTypeToString(); 
    			if (destroySubTypeString != null)
    			{
    				eventTypeString += "/" + destroySubTypeString;
    			}
    			break;
    		case EVENT_RESUME:
    			eventTypeString += "EVENT_RESUME";
    			final String resumeSubTypeString = subTypeToString(); 
    			if (resumeSubTypeString != null)
    			{
    				eventTypeString += "/" + resumeSubTypeString;
    			}
    			break;
    		case EVENT_BASE_PLAYER:
    			eventTypeString += "EVENT_BASE_PLAYER";
    			final String basePlayerSubTypeString = subTypeToString(); 
    			if (basePlayerSubTypeString != null)
    			{
    				eventTypeString += "/" + basePlayerSubTypeString;
    			}
    			break;
    		case EVENT_VR360:
    			eventTypeString += "EVENT_VR360";
    			final String vr360SubTypeString = subTypeToString(); 
    			if (vr360SubTypeString != null)
    			{
    				eventTypeString += "/" + vr360SubTypeString;
    			}
    			break;
    		case EVENT_CLOSED_CAPTION:
    			eventTypeString += "EVENT_CLOSED_CAPTION";
    			final String closedCaptionSubTypeString = subTypeToString(); 
    			if (closedCaptionSubTypeString != null)
    			{
    				eventTypeString += "/" + closedCaptionSubTypeString;
    			}
    			break;
    		case EVENT_TRACK:
    			eventTypeString += "EVENT_TRACK";
    			final String trackSubTypeString = subTypeToString(); 
    			if (trackSubTypeString != null)
    			{
    				eventTypeString += "/" + trackSubTypeString;
    			}
    			break;
    		case EVENT_LOAD:
    			eventTypeString += "EVENT_LOAD";
    			final String loadSubTypeString = subTypeToString(); 
    			if (loadSubTypeString != null)
    			{
    				eventTypeString += "/" + loadSubTypeString;
    			}
    			break;
    		case EVENT_INIT:
    			eventTypeString += "EVENT_INIT";
    			final String initSubTypeString = subTypeToString(); 
    			if (initSubTypeString != null)
    			{
    				eventTypeString += "/" + initSubTypeString;
    			}
    			break;
    		case EVENT_USER:
    			eventTypeString += "EVENT_USER";
    			final String userSubTypeString = subTypeToString(); 
    			if (userSubTypeString != null)
    			{
    				eventTypeString += "/" + userSubTypeString;
    			}
    			break;
    		// Unlike every other branch, this one ignores subType and appends the error class in
    		// parentheses instead.
    		case EVENT_ERROR:
    			eventTypeString += "EVENT_ERROR";
    			// A copy, or an event whose error was never set or was cleared, has no class.
    			final int errorClass = getError() == null ? 0 : getError().getErrorClass();
    			// 100: critical, 101: non-critical
    			if (errorClass == UVPError.ERROR_CLASS_CRITICAL)
    			{
    				eventTypeString += " (EVENT_CLASS_CRITICAL)";
    			}
    			else if (errorClass == UVPError.ERROR_CLASS_NON_CRITICAL)
    			{	
    				eventTypeString += " (EVENT_CLASS_NON_CRITICAL)";
    			}
    			// Any other class value, including the 0 used when there is no error, adds
    			// nothing, so the label stays plain "EVENT_ERROR".
    			break;
    		case EVENT_DONE:
    			eventTypeString += "EVENT_DONE";
    			final String doneSubTypeString = subTypeToString(); 
    			if (doneSubTypeString != null)
    			{
    				eventTypeString += "/" + doneSubTypeString;
    			}
    			break;
    		case EVENT_BITRATE_SWITCH:
    			eventTypeString += "EVENT_BITRATE_SWITCH";
    			final String bitrateSwitchSubTypeString = subTypeToString(); 
    			if (bitrateSwitchSubTypeString != null)
    			{
    				eventTypeString += "/" + bitrateSwitchSubTypeString;
    			}
    			break;
    		case EVENT_RESIZE:
    			eventTypeString += "EVENT_RESIZE";
    			final String resizeSubTypeString = subTypeToString(); 
    			if (resizeSubTypeString != null)
    			{
    				eventTypeString += "/" + resizeSubTypeString;
    			}
    			break;
    		case EVENT_AUTO_RELOAD:
    			eventTypeString += "EVENT_AUTO_RELOAD";
    			final String autoReloadSubTypeString = subTypeToString(); 
    			if (autoReloadSubTypeString != null)
    			{
    				eventTypeString += "/" + autoReloadSubTypeString;
    			}
    			break;
    		case EVENT_VIDEO_METADATA:
    			eventTypeString += "EVENT_VIDEO_METADATA";
    			final String videoMetadataSubTypeString = subTypeToString(); 
    			if (videoMetadataSubTypeString != null)
    			{
    				eventTypeString += "/" + videoMetadataSubTypeString;
    			}
    			break;
    		case EVENT_PLATFORM_METADATA:
    			eventTypeString += "EVENT_PLATFORM_METADATA";
    			final String platformMetadataSubTypeString = subTypeToString(); 
    			if (platformMetadataSubTypeString != null)
    			{
    				eventTypeString += "/" + platformMetadataSubTypeString;
    			}
    			break;
    		case EVENT_CONFIGURATIONS:
    			eventTypeString += "EVENT_CONFIGURATIONS";
    			final String configurationsSubTypeString = subTypeToString(); 
    			if (configurationsSubTypeString != null)
    			{
    				eventTypeString += "/" + configurationsSubTypeString;
    			}
    			break;
    		case EVENT_TRACKERS:
    			eventTypeString += "EVENT_TRACKERS";
    			final String trackersSubTypeString = subTypeToString(); 
    			if (trackersSubTypeString != null)
    			{
    				eventTypeString += "/" + trackersSubTypeString;
    			}
    			break;
    		case EVENT_INTERNAL:
    			eventTypeString += "EVENT_INTERNAL";
    			final String internalSubTypeString = subTypeToString(); 
    			if (internalSubTypeString != null)
    			{
    				eventTypeString += "/" + internalSubTypeString;
    			}
    			break;
    		case EVENT_BUFFER:
    			eventTypeString += "EVENT_BUFFER";
    			final String bufferSubTypeString = subTypeToString(); 
    			if (bufferSubTypeString != null)
    			{
    				eventTypeString += "/" + bufferSubTypeString;
    			}
    			break;
    		case EVENT_TICKER:
    			eventTypeString += "EVENT_TICKER";
    			final String tickerSubTypeString = subTypeToString(); 
    			if (tickerSubTypeString != null)
    			{
    				eventTypeString += "/" + tickerSubTypeString;
    			}
    			break;
    		case EVENT_RESOURCE_PROVIDER:
    			eventTypeString += "EVENT_RESOURCE_PROVIDER";
    			final String resourceProviderSubTypeString = subTypeToString(); 
    			if (resourceProviderSubTypeString != null)
    			{
    				eventTypeString += "/" + resourceProviderSubTypeString;
    			}
    			break;
    		case EVENT_AD_POD:
    			eventTypeString += "EVENT_AD_POD";
    			final String adPodSubTypeString = subTypeToString(); 
    			if (adPodSubTypeString != null)
    			{
    				eventTypeString += "/" + adPodSubTypeString;
    			}
    			break;
    		case EVENT_AUTO_PLAY:
    			eventTypeString += "EVENT_AUTO_PLAY";
    			final String autoPlaySubTypeString = subTypeToString(); 
    			if (autoPlaySubTypeString != null)
    			{
    				eventTypeString += "/" + autoPlaySubTypeString;
    			}
    			break;
    		case EVENT_PLAYLIST:
    			eventTypeString += "EVENT_PLAYLIST";
    			final String playlistSubTypeString = subTypeToString(); 
    			if (playlistSubTypeString != null)
    			{
    				eventTypeString += "/" + playlistSubTypeString;
    			}
    			break;
    		case EVENT_MANIFEST:
    			eventTypeString += "EVENT_MANIFEST";
    			final String manifestSubTypeString = subTypeToString(); 
    			if (manifestSubTypeString != null)
    			{
    				eventTypeString += "/" + manifestSubTypeString;
    			}
    			break;
    		case EVENT_OFFLINE:
    			eventTypeString += "EVENT_OFFLINE";
    			final String offlineSubTypeString = subTypeToString(); 
    			if (offlineSubTypeString != null)
    			{
    				eventTypeString += "/" + offlineSubTypeString;
    			}
    			break;
    		case EVENT_CDN:
    			eventTypeString += "EVENT_CDN";
    			final String cdnSubTypeString = subTypeToString(); 
    			if (cdnSubTypeString != null)
    			{
    				eventTypeString += "/" + cdnSubTypeString;
    			}
    			break;
    		case EVENT_DURATION:
    			eventTypeString += "EVENT_DURATION";
    			final String durationSubTypeString = subTypeToString(); 
    			if (durationSubTypeString != null)
    			{
    				eventTypeString += "/" + durationSubTypeString;
    			}
    			break;
    		case EVENT_STAT:
    			eventTypeString += "EVENT_STAT";
    			final String statSubTypeString = subTypeToString(); 
    			if (statSubTypeString != null)
    			{
    				eventTypeString += "/" + statSubTypeString;
    			}
    			break;
    		case EVENT_PREVIEW:
    			eventTypeString += "EVENT_PREVIEW";
    			final String previewSubTypeString = subTypeToString(); 
    			if (previewSubTypeString != null)
    			{
    				eventTypeString += "/" + previewSubTypeString;
    			}
    			break;
    		case EVENT_DEBUG:
    			eventTypeString += "EVENT_DEBUG";
    			final String debugSubTypeString = subTypeToString(); 
    			if (debugSubTypeString != null)
    			{
    				eventTypeString += "/" + debugSubTypeString;
    			}
    			break;
    		case EVENT_CONTROL:
    			eventTypeString += "EVENT_CONTROL";
    			final String controlSubTypeString = subTypeToString(); 
    			if (controlSubTypeString != null)
    			{
    				eventTypeString += "/" + controlSubTypeString;
    			}
    			break;
    		case EVENT_DECOR:
    			eventTypeString += "EVENT_DECOR";
    			final String decorSubTypeString = subTypeToString(); 
    			if (decorSubTypeString != null)
    			{
    				eventTypeString += "/" + decorSubTypeString;
    			}
    			break;
    		case EVENT_PLAYER:
    			eventTypeString += "EVENT_PLAYER";
    			final String playerSubTypeString = subTypeToString(); 
    			if (playerSubTypeString != null)
    			{
    				eventTypeString += "/" + playerSubTypeString;
    			}
    			break;
    		case EVENT_THUMBNAIL:
    			eventTypeString += "EVENT_THUMBNAIL";
    			final String thumbnailSubTypeString = subTypeToString(); 
    			if (thumbnailSubTypeString != null)
    			{
    				eventTypeString += "/" + thumbnailSubTypeString;
    			}
    			break;
    		case EVENT_AUDIO_CAPTIONS_TRACKS:
    			eventTypeString += "EVENT_AUDIO_CAPTIONS_TRACKS";
    			final String audioCaptionsTracksSubTypeString = subTypeToString(); 
    			if (audioCaptionsTracksSubTypeString != null)
    			{
    				eventTypeString += "/" + audioCaptionsTracksSubTypeString;
    			}
    			break;
    		case EVENT_SEGMENT:
    			eventTypeString += "EVENT_SEGMENT";
    			final String segmentSubTypeString = subTypeToString(); 
    			if (segmentSubTypeString != null)
    			{
    				eventTypeString += "/" + segmentSubTypeString;
    			}
    			break;
    		case EVENT_RELOAD:
    			eventTypeString += "EVENT_RELOAD";
    			final String reloadSubTypeString = subTypeToString(); 
    			if (reloadSubTypeString != null)
    			{
    				eventTypeString += "/" + reloadSubTypeString;
    			}
    			break;
    		case EVENT_TRACKS:
    			eventTypeString += "EVENT_TRACKS";
    			final String tracksSubTypeString = subTypeToString(); 
    			if (tracksSubTypeString != null)
    			{
    				eventTypeString += "/" + tracksSubTypeString;
    			}
    			break;
    		case EVENT_AUDIO:
    			eventTypeString += "EVENT_AUDIO";
    			final String audioSubTypeString = subTypeToString(); 
    			if (audioSubTypeString != null)
    			{
    				eventTypeString += "/" + audioSubTypeString;
    			}
    			break;
    		case EVENT_FALLBACK:
    			eventTypeString += "EVENT_FALLBACK";
    			final String fallbackSubTypeString = subTypeToString(); 
    			if (fallbackSubTypeString != null)
    			{
    				eventTypeString += "/" + fallbackSubTypeString;
    			}
    			break;
    		case EVENT_AD_OVERLAY:
    			eventTypeString += "EVENT_AD_OVERLAY";
    			final String adOverlaySubTypeString = subTypeToString(); 
    			if (adOverlaySubTypeString != null)
    			{
    				eventTypeString += "/" + adOverlaySubTypeString;
    			}
    			break;
    		case EVENT_USER_STATE:
    			eventTypeString += "EVENT_USER_STATE";
    			final String userStateSubTypeString = subTypeToString(); 
    			if (userStateSubTypeString != null)
    			{
    				eventTypeString += "/" + userStateSubTypeString;
    			}
    			break;
    		case EVENT_DISCONTINUITY:
    			eventTypeString += "EVENT_DISCONTINUITY";
    			final String discontinuitySubTypeString = subTypeToString(); 
    			if (discontinuitySubTypeString != null)
    			{
    				eventTypeString += "/" + discontinuitySubTypeString;
    			}
    			break;
    		case EVENT_AD_FETCH:
    			eventTypeString += "EVENT_AD_FETCH";
    			final String adFetchSubTypeString = subTypeToString(); 
    			if (adFetchSubTypeString != null)
    			{
    				eventTypeString += "/" + adFetchSubTypeString;
    			}
    			break;
    		case EVENT_RESULT:
    			eventTypeString += "EVENT_RESULT";
    			final String resultSubTypeString = subTypeToString(); 
    			if (resultSubTypeString != null)
    			{
    				eventTypeString += "/" + resultSubTypeString;
    			}
    			break;
    		// EVENT_CUSTOM is labelled like the other types, and its subtype name comes from the
    		// same shared EVENT_SUB_ table.
    		case EVENT_CUSTOM:
    			eventTypeString += "EVENT_CUSTOM";
    			final String customEventSubTypeString = subTypeToString(); 
    			if (customEventSubTypeString != null)
    			{
    				eventTypeString += "/" + customEventSubTypeString;
    			}
    			break;
    	}
    	// Never null: when no case matched, this returns the empty string it started with.
    	return eventTypeString;
    }
    
    /**
     * Holds a type code, a subtype code and an arbitrary payload, independent of any UVPEvent
     * instance. Nothing in this class checks the codes against the EVENT_ or EVENT_SUB_ constants.
     */
    public static class CustomEventData
    {
        private int eventType;
        private int eventSubType;
    	private Object eventData;
    	
    	/**
    	 * -1 marks both codes as unset. No EVENT_ or EVENT_SUB_ constant uses -1, so an unset
    	 * subtype can be told apart from EVENT_SUB_NONE (0).
    	 */
    	public CustomEventData()
    	{
    		this.eventType = -1;
    		this.eventSubType = -1;
    		this.eventData = null;
    	}
    	
    	/**
    	 * Overwrites both codes together and leaves the payload as it was.
    	 */
    	public void setUVPEvent(final int eventType, final int eventSubType)
    	{
    		this.eventType = eventType;
    		this.eventSubType = eventSubType;
    	}

        /**
         * Resets the subtype to -1 rather than keeping the old one, so a holder reused for a type
         * without a subtype does not carry a stale subtype.
         */
        public void setUVPEvent(final int eventType)
        {
            this.eventType = eventType;
            this.eventSubType = -1;
        }

        public int getEventType()
    	{
    		return this.eventType;
    	}
    	
    	public int getEventSubType()
    	{
    		return this.eventSubType;
    	}
    	
    	/**
    	 * Returned as a plain Object with no copy; its runtime type is whatever setEventData last
    	 * received, or null if it was never called.
    	 */
    	public Object getEventData()
    	{
    		return this.eventData;
    	}
    	
    	/**
    	 * Changes only the payload and is independent of setUVPEvent, so the two can be called in
    	 * either order.
    	 */
    	public void setEventData(final Object eventData)
    	{
    		this.eventData = eventData;
    	}
    }
}
