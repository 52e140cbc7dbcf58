/*
 * Estimates usable network bitrate for one player by wrapping ExoPlayer's DefaultBandwidthMeter,
 * which still does the measuring. ExoPlayer reaches this object through getTransferListener, and
 * each transfer callback is forwarded to the wrapped meter. getBitrateEstimate reshapes the
 * wrapped figure using per-player settings read from ObjectStore under keys ending in playerId,
 * the buffer level kept in VideoData and the number of active players, then publishes the result
 * back to both. A map of open transfers keyed by URI string lets callers end a transfer by URI
 * through onTransferError or onTransferCancelled.
 */
package com.galsavio.android.uvp.player.core.util;

import android.os.Handler;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.HashMap;
import java.util.Map;

public final class UVPBandwidthMeter implements BandwidthMeter, TransferListener {
	
	private static final String TAG = UVPBandwidthMeter.class.getName();
	private DefaultBandwidthMeter bandwidthMeter;
	private final String playerId;
	private boolean offlinePlayback;
    /**
     * Open transfers keyed by dataSpec.uri.toString(); a second transfer on the same URI replaces
     * the first entry, and entries leave on onTransferEnd or reset.
     */
    private Map<String, UVPBandwidthMeter.TransferInfo> transferMap;
	private long bitrateEstimate;
	
	public UVPBandwidthMeter(String playerId, boolean offlinePlayback) {
		this.playerId = playerId;
		this.offlinePlayback = offlinePlayback;
        this.transferMap = new HashMap<>();
        bandwidthMeter = new DefaultBandwidthMeter.Builder(Util.getContext(playerId))
        	.setSlidingWindowMaxWeight(Constants.ABR_SLIDING_WINDOW_MAX_WEIGHT)
        	.setInitialBitrateEstimate(900000)
        	.build();
	}

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {}
	
    @Override
    public void removeEventListener(EventListener eventListener) {}

    @Override
    public TransferListener getTransferListener() {
    	return this;
    }
    
    @Override
	public long getBitrateEstimate() {
		// Offline playback reports -1 and skips every settings read, limit and publish below.
		if (offlinePlayback)
			return -1;
		
		// Steps run in a fixed order, each working on the previous result: settings, wrapped
		// estimate, start/max/min limits, low-buffer override, post-seek divisor, then division by
		// active players; without VideoData only the last three apply.
		VideoPlayer.VideoData videoData = Util.getVideoData(playerId);

		// Read User Configurable Thresholds
		Object maxBitrate = ObjectStore.getInstance().get(Util.concatenate("AVIA.maxBitrate_", playerId));
		// Stored thresholds must be Long values or the cast throws; an absent key leaves the
		// VideoData value as it was, except start bitrate, which is reset to -1.
		if (videoData != null && maxBitrate != null)
        	videoData.setMaxBitrate(((Long)maxBitrate).longValue());
		Object minBitrate = ObjectStore.getInstance().get(Util.concatenate("AVIA.minBitrate_", playerId));
		if (videoData != null && minBitrate != null)
        	videoData.setMinBitrate(((Long)minBitrate).longValue());
		Object startBitrate = ObjectStore.getInstance().get(Util.concatenate("AVIA.startBitrate_", playerId));
		if (videoData != null && startBitrate != null)
        	videoData.setStartBitrate(((Long)startBitrate).longValue());
		else if (videoData != null)
			videoData.setStartBitrate(-1);

        // Don't allow bitrate to exceed parameters
		bitrateEstimate = bandwidthMeter.getBitrateEstimate();
        // A start bitrate only stands in while the wrapped meter still reports a negative
        // estimate.
        if (videoData != null && videoData.getStartBitrate() > 0 && bitrateEstimate < 0) {
        	bitrateEstimate = videoData.getStartBitrate();
        	AviaLog.d("Limiting Starting Bitrate to " + bitrateEstimate + " for Player: " + playerId);
        }
		long maxBitrateValue = -1;
        if (videoData != null && videoData.getMaxBitrate() > 0 && bitrateEstimate > videoData.getMaxBitrate()) {
        	bitrateEstimate = videoData.getMaxBitrate();
        	maxBitrateValue = bitrateEstimate;
        	AviaLog.d("Limiting Max Bitrate to " + bitrateEstimate + " for Player: " + playerId);
        }
		long minBitrateValue = -1;
        if (videoData != null && videoData.getMinBitrate() > 0 && bitrateEstimate < videoData.getMinBitrate()) {
        	bitrateEstimate = videoData.getMinBitrate();
        	minBitrateValue = bitrateEstimate;
        	AviaLog.d("Limiting Min Bitrate to " + bitrateEstimate + " for Player: " + playerId);
        }

        // This second pass only acts when both limits fired above and min exceeds max; e.g. max
        // 2,000,000, min 3,000,000 and an estimate of 5,000,000 go to 2,000,000, then 3,000,000,
        // back to 2,000,000 and finally 3,000,000, so min wins.
        if (maxBitrateValue > 0 && bitrateEstimate > maxBitrateValue) {
        	bitrateEstimate = maxBitrateValue;
        	AviaLog.d("Limiting Max Bitrate to " + bitrateEstimate + " for Player: " + playerId);
        }
        if (minBitrateValue > 0 && bitrateEstimate < minBitrateValue) {
        	bitrateEstimate = minBitrateValue;
        	AviaLog.d("Limiting Min Bitrate to " + bitrateEstimate + " for Player: " + playerId);
        }
        
        // Outside ads, the estimate drops to the lowest bitrate (900000 unless AVIA.lowestBitrate_
        // holds a Long) when metadata entry 1000, the buffered duration in milliseconds stored by
        // UVPLoadControl, is missing, the player is not found, or it is below the minimum buffer;
        // this can override the min limit above.
        if (videoData == null || !videoData.getAdFlag()) {
        	long lowestBitrate = 900000;
            Object bitrate = ObjectStore.getInstance().get(Util.concatenate("AVIA.lowestBitrate_", playerId));
            if (bitrate != null)
            	lowestBitrate = ((Long)bitrate).longValue();

        	// If no buffer available then request lowest possible bitrate
            if (videoData == null || videoData.getMetadata(1000) == null)
            	bitrateEstimate = lowestBitrate;
            else {
            	VideoPlayer videoPlayer = Util.getPlayer(playerId);
            	if (videoPlayer != null) {
            		UVPLoadControl loadControl = videoPlayer.getLoadControl();
                	Long bufferFillLevel = (Long)videoData.getMetadata(1000);
                	if (bufferFillLevel < loadControl.getMinimumBuffer())
                		bitrateEstimate = lowestBitrate;
            	} else {
                	bitrateEstimate = lowestBitrate;
            	}
            }
        }
        
        // Update Video Quality Adjustment Post Seek method
        Object postSeekBitrateAdjustment = ObjectStore.getInstance().get(Util.concatenate("AVIA.postSeekBitrateAdjustment_", playerId));
        // While the key holds an Integer the estimate is divided by it, e.g. 3,000,000 / 2 =
        // 1,500,000; each call also schedules a delayed removal of the key, so the divisor applies
        // to every call until the first removal runs.
        if (postSeekBitrateAdjustment != null) {
        	int bitrateAdjustment = ((Integer)postSeekBitrateAdjustment).intValue();
        	bitrateEstimate /= bitrateAdjustment;
        	Util.postRunnableDelayed(() -> {
        		ObjectStore.getInstance().remove(Util.concatenate("AVIA.postSeekBitrateAdjustment_", playerId));
        	}, 4000);
        }
        
        // Adjust bitrate to modify available value if other streams are being played
        int count = Util.getActivePlayerCount();
        // Zero active players counts as one so the estimate is left unchanged; with 3 active,
        // 3,000,000 becomes 1,000,000.
        if (count == 0)
        	count = 1;
        bitrateEstimate /= count;
        
    	// Store the computed bitrate
        ObjectStore.getInstance().put(Util.concatenate("AVIA.currentBitrate_", playerId), bitrateEstimate);
        // The final value is also stored as VideoData metadata entry 402 next to the
        // AVIA.currentBitrate_ store entry.
        if (videoData != null)
        	videoData.setMetadata(Util.getInternalMethodKeyTag(), 402, bitrateEstimate);
        AviaLog.d("Computed Bitrate at " + bitrateEstimate + " for Player: " + playerId + ", Active: " + count);
    	return bitrateEstimate;
    }

    @Override
	public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    	bandwidthMeter.onTransferInitializing(source, dataSpec, isNetwork);
	}

    @Override
	public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        UVPBandwidthMeter.TransferInfo transferData = new UVPBandwidthMeter.TransferInfo();
        transferData.setSource(source);
        transferData.setDataSpec(dataSpec);
        transferData.setNetwork(isNetwork);
		// Keeps source, spec and network flag so onTransferError or onTransferCancelled can later
		// replay onTransferEnd with the same arguments.
		transferMap.put(dataSpec.uri.toString(), transferData);
    	bandwidthMeter.onTransferStart(source, dataSpec, isNetwork);
	}

    @Override
	public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
    	bandwidthMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
	}

    @Override
	public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
		transferMap.remove(dataSpec.uri.toString());
    	bandwidthMeter.onTransferEnd(source, dataSpec, isNetwork);
	}
    
    /**
     * Ends the transfer recorded for this URI string exactly as a normal end would, removing it
     * from the map and notifying the wrapped meter; an unknown or already ended key does nothing.
     */
    public void onTransferError(String key) {
    	UVPBandwidthMeter.TransferInfo transferData = transferMap.get(key);
    	if (transferData != null)
    		onTransferEnd(transferData.getSource(), transferData.getDataSpec(), transferData.isNetwork());
    }

    /**
     * Same behaviour as onTransferError.
     */
    public void onTransferCancelled(String key) {
    	UVPBandwidthMeter.TransferInfo transferData = transferMap.get(key);
    	if (transferData != null)
    		onTransferEnd(transferData.getSource(), transferData.getDataSpec(), transferData.isNetwork());
    }

    /**
     * Forgets all recorded transfers without notifying the wrapped meter, so those transfers can
     * no longer be ended by key.
     */
    public void reset() {
		transferMap.clear();
    }
    
	/**
	 * Holds the three onTransferEnd arguments captured at transfer start.
	 */
	class TransferInfo {
		private DataSource source;
		private DataSpec dataSpec;
		private boolean isNetwork;

		public DataSource getSource() {
			return source;
		}

		public void setSource(DataSource source) {
			this.source = source;
		}

		public DataSpec getDataSpec() {
			return dataSpec;
		}

		public void setDataSpec(DataSpec dataSpec) {
			this.dataSpec = dataSpec;
		}

		public boolean isNetwork() {
			return isNetwork;
		}

		public void setNetwork(boolean isNetwork) {
			this.isNetwork = isNetwork;
		}
	}
}
