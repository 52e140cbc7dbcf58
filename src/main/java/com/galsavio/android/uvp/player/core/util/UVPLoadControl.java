package com.galsavio.android.uvp.player.core.util;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.util.PriorityTaskManager;

/**
 * Load control whose buffer targets can be overridden per player through ObjectStore, plus a pause
 * flag that caps buffering at about 2 seconds.
 */
public class UVPLoadControl implements LoadControl {

	private static final String TAG = UVPLoadControl.class.getName();
	private long minBuffer;
	private long maxBuffer;
	private long bufferFillLevel;
	private final String playerId;
	private boolean paused;
	private boolean startPlaybackFlag;
	/**
	 * The task manager that holds this load control's priority 0, or null while none does.
	 */
	private Object loadingTaskManager;

	/**
	 * If live playback, sets the minimum duration allowed for building up. Default value is 5 seconds.<br>
	 * If video on-demand playback, sets the minimum duration allowed for building up. Default value is 20 seconds.<br>
	 * @param playerId Identifier of the player
	 * @param liveFlag Flag identifying if stream will be setup for live playback
	 */
	public UVPLoadControl(String playerId, boolean liveFlag) {
		this.playerId = playerId;
		// Times are in ms: live 5000..30000, on-demand 20000..60000.
		long defaultMinVideoBuffer = liveFlag ? Constants.MIN_LIVE_BUFFER_SIZE : Constants.MIN_NON_LIVE_BUFFER_SIZE;
		long defaultMaxVideoBuffer = liveFlag ? Constants.MAX_LIVE_BUFFER_SIZE : Constants.MAX_NON_LIVE_BUFFER_SIZE;
		
		boolean bufferModified = false;
		long minBufferValue = defaultMinVideoBuffer;
		Object minBufferSize = ObjectStore.getInstance().get(Util.concatenate(liveFlag ? "AVIA.minLiveVideoBuffer_" : "AVIA.minVideoBuffer_", playerId));
		if (minBufferSize != null) {
			minBufferValue = ((Long)minBufferSize).longValue();
	        bufferModified = true;
		}
		long maxBufferValue = defaultMaxVideoBuffer;
		// The max buffer key is shared by live and on-demand, unlike the min key.
		Object maxBufferSize = ObjectStore.getInstance().get(Util.concatenate("AVIA.maxVideoBuffer_", playerId));
		if (maxBufferSize != null) {
			maxBufferValue = ((Long)maxBufferSize).longValue();
			bufferModified = true;
		}
		calculateBufferSize(playerId, minBufferValue, maxBufferValue, bufferModified);

		AviaLog.d("LoadControl Buffer: " + minBuffer + " .. " + maxBuffer);
		paused = false;
        startPlaybackFlag = false;
	}
	
	/**
	 * The fill level is 75% of the way from min to max. With 20000..60000 that gives 20000 + 30000
	 * = 50000 ms. Offline playback with default sizes halves both bounds, giving 10000..30000 and
	 * a fill level of 25000.
	 */
	public void calculateBufferSize(String playerId, long minBufferSize, long maxBufferSize, boolean modifiedBufferSize) {
		int adjustment = 1;
		if (!modifiedBufferSize) {
			VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
			if (videoData != null && videoData.isOfflinePlayback())
				adjustment = 2;
		}
		
		minBuffer = minBufferSize / adjustment;
		maxBuffer = maxBufferSize / adjustment;
		bufferFillLevel = ((maxBuffer - minBuffer) * Constants.BUFFER_FILL_PERCENTAGE) / 100;
		bufferFillLevel += minBuffer;
	}
	
	@Override
	public void onPrepared() {
	}

	@Override
	public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
	}

	@Override
	public void onStopped() {
	}

	@Override
	public void onReleased() {
	}

	@Override
	public Allocator getAllocator() {
		return Util.getAllocator(playerId);
	}
	
	public long getMinimumBuffer() {
		return minBuffer;
	}
	
	public long getMaximumBuffer() {
		return maxBuffer;
	}

	@Override
	public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
        // The threshold is 1000 ms whether or not the player is rebuffering.
        long bufferedDurationMs = bufferedDurationUs / 1000;
        if (rebuffering)
        	startPlaybackFlag = (bufferedDurationMs > Constants.PLAYBACK_BUFFER_AFTER_REBUFFER_MS);
        else
        	startPlaybackFlag = (bufferedDurationMs > Constants.PLAYBACK_BUFFER_MS);
		AviaLog.d("Should Start Playback = " + startPlaybackFlag + ", Buffer = " + (bufferedDurationMs/1000) + "s");
        return startPlaybackFlag;
	}

	/**
	 * Temporarily pause the loading of the stream while still providing an Allocator.
	 */
	public void pause() {
		paused = true;
	}
	
	/**
	 * Remove the pause request and allow the loading of the stream to continue as per normal.
	 */
	public void start() {
		paused = false;
	}
	
	/**
	 * @return True if loading of the stream is paused
	 */
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Loading continues until the buffer passes the 75% fill level. It stops once the buffer
	 * passes maxBuffer, or at once if a bitrate adjustment is flagged while data is buffered.
	 */
	@Override
	public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
		boolean shouldContinue = true;
		// While paused, only continue loading if less than 2 seconds are buffered
		if (paused) {
			VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
			// While paused, loading continues only while the last recorded buffer level is under
			// 2000 ms. A missing level stops loading.
			if (videoData != null && videoData.getMetadata(1000) != null && ((Long)videoData.getMetadata(1000)) < 2000L)
				shouldContinue = true;
			else
				shouldContinue = false;
		}
		
		if (shouldContinue) {
			long bufferedDurationMs = bufferedDurationUs / 1000;
	        
	        VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
	        if (videoData != null)
	        	videoData.setMetadata(Util.getInternalMethodKeyTag(), 1000, bufferedDurationMs);

			shouldContinue = bufferedDurationMs < minBuffer || bufferedDurationMs < bufferFillLevel;
			if (bufferedDurationMs > 0) {
		        Object bitrateAdjusted = ObjectStore.getInstance().get(Util.concatenate("AVIA.bitrateAdjusted_", playerId));
				if (bitrateAdjusted != null && ((Boolean)bitrateAdjusted).booleanValue())
					return false;
			} else {
		        // An empty buffer resets the bitrate-adjusted flag so loading can resume.
		        ObjectStore.getInstance().put(Util.concatenate("AVIA.bitrateAdjusted_", playerId), false);
			}
	        
	        // Once the target buffer is reached, a pending discontinuity or track selection flag decides whether to keep loading
	        if (!shouldContinue) {
		        Object positionDiscontinuity = ObjectStore.getInstance().get(Util.concatenate("AVIA.positionDiscontinuity_", playerId));
		        if (positionDiscontinuity != null) {
		        	// The discontinuity flag is consumed once. The track-selected flag is never
		        	// removed here, so it keeps deciding later calls until it is cleared.
		        	shouldContinue = ((Boolean)positionDiscontinuity).booleanValue();
			        ObjectStore.getInstance().remove(Util.concatenate("AVIA.positionDiscontinuity_", playerId));
		        }
		        Object trackSelected = ObjectStore.getInstance().get(Util.concatenate("AVIA.trackSelected_", playerId));
		        if (trackSelected != null)
		        	shouldContinue = ((Boolean)trackSelected).booleanValue();
	        }
	        
	        // Bypass previous checks if we have exceeded maximum buffer
	        if (bufferedDurationMs > maxBuffer)
	        	shouldContinue = false;
	        
	        ObjectStore.getInstance().put(Util.concatenate("AVIA.bufferState_", playerId), shouldContinue);
	        AviaLog.d("Should Continue Loading: " + shouldContinue + ", Buffer: " + (bufferedDurationMs/1000) + "s[" + (minBuffer/1000) + ".." + (maxBuffer/1000) + "]");

	        // Update the priority task manager with the loading state
	        Object taskManager = ObjectStore.getInstance().get(Util.concatenate("AVIA.priorityTaskManager_", playerId));
	        // Priority 0 is added once when loading starts and removed when stopping. The
	        // proceedNonBlocking result is ignored.
	        if (taskManager != null) {
		        if (shouldContinue) {
		        	if (loadingTaskManager != taskManager)
		        		((PriorityTaskManager)taskManager).add(0);
		        	loadingTaskManager = taskManager;
			        ((PriorityTaskManager)taskManager).proceedNonBlocking(0);
		        } else {
			        ((PriorityTaskManager)taskManager).remove(0);
			        loadingTaskManager = null;
		        }
	        }
		} else {
			ObjectStore.getInstance().put(Util.concatenate("AVIA.bufferState_", playerId), false);
		}
        return shouldContinue;
	}

	@Override
	public long getBackBufferDurationUs() {
		VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
		if (videoData != null && videoData.getLiveFlag())
			return 0;
		// The value is 20000 us, which is 20 ms of back buffer for on-demand; live keeps none.
		return 20*1000;
	}

	@Override
	public boolean retainBackBufferFromKeyframe() {
		VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
		if (videoData == null || (videoData != null && !videoData.getLiveFlag()))
			return true;
		else
			return false;
	}

}
