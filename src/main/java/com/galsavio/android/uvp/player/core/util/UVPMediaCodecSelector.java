/*
 * Chooses decoders for ExoPlayer by asking MediaCodecSelector.DEFAULT and, when the player's
 * AVIA.useSoftwareDecoder_ flag is true, narrowing the list to codecs that Util.isSoftwareCodec
 * accepts; in debug mode each candidate is logged first.
 */
package com.galsavio.android.uvp.player.core.util;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

public class UVPMediaCodecSelector implements MediaCodecSelector {

	private static final String TAG = UVPMediaCodecSelector.class.getName();
	private final MediaCodecSelector mediaCodecSelector;
	private final String playerId;
	
	public UVPMediaCodecSelector(String playerId) {
		this.playerId = playerId;
		mediaCodecSelector = MediaCodecSelector.DEFAULT;
	}
	
    @Override
    public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling) throws MediaCodecUtil.DecoderQueryException {
    	List<MediaCodecInfo> decoderInfos = mediaCodecSelector.getDecoderInfos(mimeType, secure, tunneling);
    	if (UVPAPI.getInstance().isDebugMode()) {
	    	for (MediaCodecInfo item : decoderInfos) {
				AviaLog.d("MediaCodec: Mime=" + mimeType + ", Name=" + item.name + ", Secure=" + (item.secure ? "Y" : "N") + ", Tunneling=" + (item.tunneling ? "Y" : "N"));
			}
    	}
		// Filtering only happens with at least two candidates; a single or empty list is returned
		// untouched.
		if (decoderInfos.size() > 1) {
			Object useSoftwareDecoder = ObjectStore.getInstance().get(Util.concatenate("AVIA.useSoftwareDecoder_", playerId));
			if (useSoftwareDecoder == null || !((Boolean)useSoftwareDecoder).booleanValue()) {
				return decoderInfos;
			} else {
				List<MediaCodecInfo> softwareDecoderList = new ArrayList<MediaCodecInfo>();
				for (MediaCodecInfo item : decoderInfos) {
					if (Util.isSoftwareCodec(item.name))
						softwareDecoderList.add(item);
				}
				// If no candidate is a software codec the full list is kept so a decoder is still
				// offered; e.g. two hardware-only candidates return both.
				if (softwareDecoderList.size() == 0)
					return decoderInfos;
				else
					return softwareDecoderList;
			}
		} else {
			return decoderInfos;
		}
    }
}
