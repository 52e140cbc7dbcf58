package com.galsavio.android.uvp.player.dao;

import com.google.android.exoplayer2.text.Cue;

import java.io.Serializable;
import java.util.List;

/**
 * Auxiliary object for implementing closed captions (subtitles)
 * 
 *
 */
public final class SubtitleCue implements Serializable {
	
	/**
	 * The list is stored as given, with no copy, so later changes by the caller show through this
	 * object.
	 */
	private final List<Cue> cues;
	
	public SubtitleCue(List<Cue> cues) {
		this.cues = cues;
	}
	
	/**
	 * Retrieves the list of captions to display
	 * @return list of captions to display
	 */
	public List<Cue> getCue() {
		return this.cues;
	}

}
