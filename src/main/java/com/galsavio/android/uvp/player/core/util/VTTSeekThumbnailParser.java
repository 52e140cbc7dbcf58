/*
 * Parses WEBVTT text into timed entries whose values are seek-thumbnail references, resolving
 * relative values against a base URL. A shared instance is created lazily by getInstance. parse
 * walks the lines as a small state machine: a timing line opens an entry, and the next non-timing
 * line completes it.
 */
package com.galsavio.android.uvp.player.core.util;

import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.List;

public class VTTSeekThumbnailParser {

	public static VTTSeekThumbnailParser thisInstance = null;
	
	public static VTTSeekThumbnailParser getInstance() {
		if (thisInstance == null) {
			thisInstance = new VTTSeekThumbnailParser();
		}
		return (thisInstance);
	}
	
	/**
	 * Leading whitespace is ignored. A null argument throws NullPointerException.
	 */
	public boolean isVTT(String testString) {
		if (testString.trim().startsWith("WEBVTT")) {
			return(true);
		} else {
			return(false);
		}
	}
	
	public static final class VTTEntry {
		private long startTime = -1;
		private long endTime = -1;
		private String value = null;
		
		public long getStartTime() {
			return startTime;
		}
		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}
		public long getEndTime() {
			return endTime;
		}
		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * WEBVTT
	 *  [empty]
	 *  <hh:mm:ss.mmm> --> <hh:mm:ss.mmm>
	 *  [Value]
	 *  [empty]
	 *  <hh:mm:ss.mmm> --> <hh:mm:ss.mmm>
	 *  [Value]
	 *  [empty]
	 *  <hh:mm:ss.mmm> --> <hh:mm:ss.mmm>
	 *  [Value]
	 */
	public List<VTTEntry> parse(String vttFileContent, String baseUrl) {
		boolean found = false;
		List<VTTEntry> vttList = new ArrayList<VTTEntry>();
		VTTEntry vttEntry = null;
		// Trimming each line also removes the "\r" from CRLF line endings.
		String[] vttLines = vttFileContent.split("\n");
		boolean needsValue = false;
		for (String line: vttLines) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			} else if (line.equals("WEBVTT")) {
				found = true;
				needsValue = false;
			} else if (found == true) {
				int separatorIndex = line.indexOf("-->");
				if (separatorIndex > -1) {
					vttEntry = new VTTEntry();
					String startTimingStr = line.substring(0, separatorIndex);
					String endTimingStr = line.substring(separatorIndex + 3);
					vttEntry.setStartTime(Util.getTimeValue(startTimingStr.trim()));
					vttEntry.setEndTime(Util.getTimeValue(endTimingStr.trim()));
					needsValue = true;
				} else if (needsValue) {
					// Values that are not http or https URLs get baseUrl and "/" prefixed.
					if (!URLUtil.isNetworkUrl(line) && baseUrl != null) {
						line = Util.concatenate(baseUrl, "/", line);
					}
					vttEntry.setValue(line);
					vttList.add(vttEntry);
					vttEntry = null;
					needsValue = false;
				}
			}
		}
		
		// Returns null when no header line is present, and an empty list when a header is present
		// but no entries are complete.
		return (found == true ? vttList : null);
	}
}
