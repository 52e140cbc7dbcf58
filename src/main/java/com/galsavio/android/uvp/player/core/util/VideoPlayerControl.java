package com.galsavio.android.uvp.player.core.util;

import android.widget.MediaController;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.config.DeviceConfigManager;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.dao.VideoAd;
import com.galsavio.android.uvp.player.quirks.Quirks;
import com.galsavio.android.uvp.player.resource_provider.ResourceProviderRouter;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException;

import java.util.List;

/**
 * Implements an instance of the <code>MediaPlayerControl</code> interface
 * to enable extended AD logic (beyond that implemented by the built in
 * <code>MediaController</code>
 *
 */
public final class VideoPlayerControl implements MediaController.MediaPlayerControl {

	private static final String TAG = VideoPlayerControl.class.getName();

	/**
	 * Playes Id
	 */
	private final String playerId;
	
	/**
	 * Construcotr
	 * 
	 * @param playerId
	 */
	public VideoPlayerControl(String playerId) {
		this.playerId = playerId;
	}
	
	/**
	 * Exposes AD snap logic (for external use)
	 * 
	 * @return <code>Adjustments</code>
	 */
	public static Adjustments getSnapAdjustments(String playerId, VideoPlayer.VideoData videoData) {
		long snapForward = 0;
		long snapBackward = 0;
		long snapForwardQuirk = 0;
		long snapBackwardQuirk = 0;

		// Content type 0 snaps back 2000 ms and forward 1000 ms; type 1 only snaps forward; any
		// other type leaves all four values at 0.
		if (videoData.getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_DASH) {
			// The return value is discarded; the quirk values are chosen from the
			// DeviceConfigManager check instead.
			Quirks.isAdSnapForwardQuirkNeeded(playerId);
			snapForwardQuirk = DeviceConfigManager.getInstance().isQuirkNeeded(true) ? (DeviceConfigManager.getInstance().getContentQuirkValue()) : Constants.AD_SNAPFORWARD_QUIRK_DASH;
			snapBackwardQuirk = DeviceConfigManager.getInstance().isQuirkNeeded(true) ? (DeviceConfigManager.getInstance().getAdQuirkValue()) : Constants.AD_SNAPBACK_QUIRK_DASH;
			snapBackward = Constants.AD_SNAPBACK_DASH;
			snapForward = Constants.AD_SNAPFORWARD1_DASH;
		} else if (videoData.getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_HLS) {
			Quirks.isAdSnapForwardQuirkNeeded(playerId);
			snapForwardQuirk = DeviceConfigManager.getInstance().isQuirkNeeded(true) ? (DeviceConfigManager.getInstance().getAdQuirkValue()) : Constants.AD_SNAPFORWARD_QUIRK_HLS;
			snapBackwardQuirk = DeviceConfigManager.getInstance().isQuirkNeeded(true) ? (DeviceConfigManager.getInstance().getContentQuirkValue()) : Constants.AD_SNAPBACK_QUIRK_HLS;
			snapForward = Constants.AD_SNAPFORWARD1_HLS;
		}
		
		return new Adjustments(snapForward, snapBackward, snapForwardQuirk, snapBackwardQuirk);
	}

	
	/**
	 * Determines if a resume event should be fired off. A resume event should
	 * be fired off if a valid AD (which has not been played yet) exists
	 * in an interval preceding the resume point.
	 *  
	 * @param resumeMillis
	 */
	public void resume(int resumeMillis) {
		if (resumeMillis >= 0) {
			// make sure valid AD break found
			VideoAd adToBeResumed = null;
			List<VideoAd> videoAds = Util.getVideoData(playerId).getAdList();
			if (videoAds != null) {
				for (VideoAd ad: videoAds) {
					// Assumes ads are sorted by start time; stops at the first ad starting at or
					// after the resume point, so the last earlier ad with a non-negative start is
					// picked.
					if (ad.getStartTime() >= resumeMillis) {
						break;
					} else {
						if (ad.getStartTime() >= 0) {
							adToBeResumed = ad;
						}
					}
				}
			}
				
			// if valid AD break found - set played flag
			if ((adToBeResumed != null) && (!adToBeResumed.isPlayed()) && (!adToBeResumed.isHoliday())) {
				UVPEvent uvpEvent = new UVPEvent(playerId, UVPEvent.EVENT_AD_POD, UVPEvent.EVENT_SUB_CREDITED);
				final int podIndex = adToBeResumed.getPod();
				uvpEvent.setData(Util.getInternalMethodKeyTag(), () -> podIndex);
				Util.sendEventNotification(uvpEvent);
				adToBeResumed.setPlayed(Util.getInternalMethodKeyTag(), true);

				// mark directly adjoining preceding ADs (if any) as played
				int adIndex = videoAds.indexOf(adToBeResumed);
				// Walks back through back-to-back breaks: each ad whose end equals the current
				// start is marked played and becomes the new anchor, which relies on ascending
				// order.
				for (int i = adIndex - 1; i >= 0; i--) {
					VideoAd previousAd = videoAds.get(i);
					if (previousAd.equals(adToBeResumed)) {
						break;
					}
					if (previousAd.getEndTime() == adToBeResumed.getStartTime()) {
						previousAd.setPlayed(Util.getInternalMethodKeyTag(), true);
						adToBeResumed = previousAd;
					}
				}
			}
		}
	}
	
	/**
	 * Computes the position that needs to be seeked to if the provided seek
	 * position overlaps an AD break. The original position is the relevant
	 * AD boundary (or the provided seek position if no AD break is hit) and
	 * the adjusted position is the final seek position.
	 * 
	 * @param seekPos
	 * @return <code>ComputedSeekPosition</code>
	 */
	public ComputedSeekPosition seekAd(long seekPos, VideoPlayer.VideoData videoData) {
		// check to see if AD skip prevention is enabled
		long intervalBackward=0, intervalBackwardQuirk=0, intervalForward=0, intervalForwardQuirk=0;
		// Snap intervals apply only when metadata 903 equals 4; otherwise all stay 0. A missing
		// 903 value makes this line throw.
		if (((Integer) videoData.getMetadata(903)).intValue() == ResourceProviderRouter.DAI_PROVIDER) {
			Adjustments adjustment = getSnapAdjustments(playerId, videoData);
			intervalBackward = adjustment.getSnapBackward();
			intervalBackwardQuirk = adjustment.getSnapBackwardQuirk();
			intervalForward = adjustment.getSnapForward();
			intervalForwardQuirk = adjustment.getSnapForwardQuirk();
		}
		
		List<VideoAd> videoAds = null;
		try {
			videoAds = UVPAPI.getInstance().getAds(playerId);
			// default the AD 'hit' to the seek position.
			long adHitPosition = seekPos;
			if ((videoAds != null) && (videoAds.size() > 0)) {
				// keep previous AD break around in case no better match (based on position) can be derived
				VideoAd previousAdBreak = null;
			
				for (VideoAd videoAd: videoAds) {
					// position lies within the AD range (with a 500 ms buffer on either side)
					if ((adHitPosition >= (videoAd.getStartTime() - 500)) && (adHitPosition <= (videoAd.getEndTime() + 500))) {
						if ((!videoAd.isPlayed()) && (!videoAd.isHoliday())) {
							// AD has not been played yet - snap back to its start
							if (videoAd.getStartTime() > 0) {
								long adPositionRaw = videoAd.getStartTime() - (Quirks.isAdSnapBackwardQuirkNeeded(playerId) ? intervalBackwardQuirk : intervalBackward);
								long adPosition = (adPositionRaw >= 0 ? adPositionRaw : 0);
								return new ComputedSeekPosition(videoAd.getStartTime(), adPosition);
							}
						} else {
							// AD played in past - move position past AD break + forward interval
							adHitPosition = videoAd.getEndTime() + (Quirks.isAdSnapForwardQuirkNeeded(playerId) ? intervalForwardQuirk : intervalForward);
						}
					}
				
					// no match yet - make note of this AD break
					if (adHitPosition >= videoAd.getEndTime()) {
						previousAdBreak = videoAd;
					}
				}
			
				if (previousAdBreak != null) {
					// Seeking past an unplayed break snaps back to its start minus the backward
					// interval, clamped at 0, so it is played first.
					if ((!previousAdBreak.isPlayed()) && (!previousAdBreak.isHoliday())) {
						long adPositionRaw = previousAdBreak.getStartTime() - (Quirks.isAdSnapBackwardQuirkNeeded(playerId) ? intervalBackwardQuirk : intervalBackward);
						long adPosition = (adPositionRaw >= 0 ? adPositionRaw : 0);
						return new ComputedSeekPosition(previousAdBreak.getStartTime(), adPosition);
					}
					// Here adHitPosition is discarded and the position is reset to the requested
					// seek.
					if (seekPos <= previousAdBreak.getEndTime()) {
						return new ComputedSeekPosition(previousAdBreak.getEndTime(), previousAdBreak.getEndTime() + (Quirks.isAdSnapForwardQuirkNeeded(playerId) ? intervalForwardQuirk : intervalForward));
					}
					adHitPosition = seekPos;
				}
			}
			return new ComputedSeekPosition(seekPos, adHitPosition);
		} catch (UVPAPIException e) {
			// no AD support - directly abort
			return new ComputedSeekPosition(seekPos, seekPos);
		}
	}
	
	public static class Adjustments {
		private final long snapForward;
		private final long snapBackward;
		private final long snapForwardQuirk;
		private final long snapBackwardQuirk;
	
		public Adjustments(long snapForward, long snapBackward, long snapForwardQuirk, long snapBackwardQuirk) {
			super();
			this.snapForward = snapForward;
			this.snapBackward = snapBackward;
			this.snapForwardQuirk = snapForwardQuirk;
			this.snapBackwardQuirk = snapBackwardQuirk;
		}

		public long getSnapForward() {
			return snapForward;
		}

		public long getSnapBackward() {
			return snapBackward;
		}

		public long getSnapForwardQuirk() {
			return snapForwardQuirk;
		}

		public long getSnapBackwardQuirk() {
			return snapBackwardQuirk;
		}
	}
	
	public static class ComputedSeekPosition {
		private final long originalPosition;
		private final long adjustedPosition;
		
		/**
		 * @param originalPosition
		 * @param adjustedPosition
		 */
		public ComputedSeekPosition(long originalPosition, long adjustedPosition) {
			super();
			this.originalPosition = originalPosition;
			this.adjustedPosition = adjustedPosition;
		}

		/**
		 * @return the adjustedPosition
		 */
		public long getAdjustedPosition() {
			return adjustedPosition;
		}

		/**
		 * @return the originalPosition
		 */
		public long getOriginalPosition() {
			return originalPosition;
		}
	}
	
	@Override
	public boolean canSeekBackward() {
		return (!UVPAPI.getInstance().isLive(playerId));
	}

	
	@Override
	public boolean canSeekForward() {
		return (!UVPAPI.getInstance().isLive(playerId));
	}
   
	
	/**
	 * Method not supported
	 */
	@Override
	public int getAudioSessionId() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	
	/**
	 * Get Buffer Percentage
	 * 
	 * @return buffer percentage(as an integer)
	 */
	@Override
	public int getBufferPercentage() {
		return UVPAPI.getInstance().getBufferPercentage(playerId);
	}
    
	
	/**
	 * Get Current Postion
	 * 
	 * @return Current interruptable position (in milliseconds)
	 */
	@Override
	public int getCurrentPosition() {
		try {
			// Positions above Integer.MAX_VALUE milliseconds wrap in this cast.
			return (int) UVPAPI.getInstance().getPosition(playerId);
		} catch (UVPAPIException e) {
			return 0;
		}
	}

	
	/**
	 * Get Duration of content (in milliseconds)
	 * 
	 * @return current duration of content played (in milliseconds). Returns
	 * 		   either the actual duration or the reported duration(if real-
	 * 		   duration unavailable)
	 */
	@Override
	public int getDuration() {
        long duration = UVPAPI.getInstance().getDuration(playerId);
        if (duration > 0) {
            return((int) duration);
        }
        VideoPlayer.VideoData videoData = UVPAPI.getInstance().getVideoData(playerId);
        if (videoData != null) {
				// Fallback to the reported duration in metadata 605, which must be a Long when
				// present.
				if (videoData.getMetadata(605) != null) {
            	return((int) ((Long) videoData.getMetadata(605)).longValue());
	    	}
		}
        return(0);
	}
	

	/**
	 * Return info on if content is playing
	 * 
	 * @return true of content is playing, false if otherwise
	 */
	@Override
    public boolean isPlaying() {
        try {
            return(UVPAPI.getInstance().isPlaying(playerId));
        } catch (UVPAPIException e) {
               return(false);
        }
    }
	
	
	/**
	 * Starts video playback
	 */
	@Override
	public void start() {
		try {
			UVPAPI.getInstance().play(playerId, true);
		} catch (UVPAPIException e) {
			AviaLog.e("Exception (4): " + e.getMessage(),e); //debug message
		}
	}

	
	/**
	 * Pauses video playback
	 */
	@Override
	public void pause() {
		try {
			UVPAPI.getInstance().pause(playerId, true);
		} catch (UVPAPIException e) {
			AviaLog.e("Exception (5): " + e.getMessage(),e); //debug message
		}
	}
	
	
	/**
	 * Seeks to a specific position(in milliseconds)
	 * 
	 * @param seekToMillis the position within the interruptible content 
	 * 		  to seek to (in milliseconds)
	 */
	@Override
	public void seekTo(int seekToMillis) {
		VideoPlayer.VideoData videoData = UVPAPI.getInstance().getVideoData(playerId);
		seekTo(seekToMillis, videoData, true);
	}
	
	private void seekTo(int seekToMillis, VideoPlayer.VideoData videoData, boolean userAction) {
		try {
			seekToMillis = Math.max(0, seekToMillis);
			// Clamps to [0, duration]; while the duration is unknown (0), only the lower bound applies.
			seekToMillis = getDuration() > 0 ? Math.min(seekToMillis, getDuration()) : seekToMillis;
			long seekPos = seekToMillis;
			seekPos = seekAd(seekPos, videoData).getAdjustedPosition();
			UVPAPI.getInstance().seekTo(playerId, seekPos, userAction);
		} catch (UVPAPIException e) {
			AviaLog.e("Exception (6): " + e.getMessage(),e); //debug message
		}
	}
	
	
	/**
	 * Boolean representative of if pause ability have been disabled
	 */
	@Override
	public boolean canPause() {
		// always return can pause
		return (true);
	}

}
