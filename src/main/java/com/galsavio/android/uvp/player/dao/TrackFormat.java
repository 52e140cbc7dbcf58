package com.galsavio.android.uvp.player.dao;

import com.galsavio.android.uvp.player.core.util.Util;

/**
 * Information about the video and audio profiles in an asset.
 */

@SuppressWarnings("SameParameterValue")
public final class TrackFormat {

    /**
     * TYPE_* values are what setMimeType stores in trackType and what the switch in toString()
     * checks.
     */
    public static final int TYPE_UNKNOWN = -1;

    public static final int TYPE_DEFAULT = 0;

    public static final int TYPE_AUDIO = 1;

    public static final int TYPE_VIDEO = 2;

    public static final int TYPE_CC = 3;

    // Note: The bit field values must not change.

    public static final int ROLE_MAIN = 0x1;

    /**
     * Each role is a single distinct bit, so one int can hold several roles at once and each is
     * tested with a mask. For example, ROLE_MAIN | ROLE_CAPTION gives 0x41.
     */
    public static final int ROLE_ALTERNATE = 0x2;

    public static final int ROLE_SUPPLEMENTARY = 0x4;

    public static final int ROLE_COMMENTARY = 0x8;

    public static final int ROLE_DUB = 0x10;

    public static final int ROLE_EMERGENCY = 0x20;

    public static final int ROLE_CAPTION = 0x40;

    public static final int ROLE_SUBTITLE = 0x80;

    public static final int ROLE_SIGN = 0x100;

    public static final int ROLE_DESCRIBES_VIDEO = 0x200;

    public static final int ROLE_DESCRIBES_AUDIO = 0x400;

    public static final int ROLE_ENHANCED_DIALOG = 0x800;

    public static final int ROLE_TRANSCRIBES_DIALOG = 0x1000;

    public static final int ROLE_EASY_TO_READ = 0x2000;

    private boolean defaultFlag;

    private boolean autoSelectFlag;

    private boolean forcedFlag;

    private boolean embeddedCaptionsFlag;

    /**
     * A bitmask made of the ROLE_* bits; zero means no role is set, and every is*Role check then
     * returns false.
     */
    private int roles;

    private int accessibility;

    private int bitrate;

    private String codecs;

    private String language;

    private String label;

    private String mimeType;

    private String trackId;

    private int sampleRate;

    private int width;

    private int height;

    private float frameRate;

    private int channels;

    private int stereoMode;

    private boolean adaptiveFlag;

    private int trackType;

    /**
     * Mark a track as a "default" track. (e.g., a caption track used if no other caption track matches the
     * user's selection)
     * 
     * @param key          Provide the proper key credentials for the plugin in integration.
     * @param defaultTrack True to set the {@code defaultTrack} to true or false.
     */

    public void setDefault(String key, boolean defaultTrack) {
        // Every setter checks the key against Util.getInternalMethodKeyTag() and ignores the call
        // without an error when it does not match. A null key throws NullPointerException, since
        // equals is called on the key.
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.defaultFlag = defaultTrack;
        }
    }

    /**
     * Method to indicate whether the track is marked as "default"
     * 
     * @return The value indicates whether the track is marked as "default" or not.
     */

    public boolean isDefault() {
        return (defaultFlag);
    }

    /**
     * Used to mark that the track supports adaptive streaming.
     * 
     * @param key        Provide the proper key credentials for the plugin in integration.
     * @param adaptiveSS True if the track supports adaptive streaming.
     */

    public void setAdaptive(String key, boolean adaptiveSS) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.adaptiveFlag = adaptiveSS;
        }
    }

    /**
     * Method for determining whether the track supports adaptive streaming or not.
     * 
     * @return The value indicates whether the track supports adaptive streaming or not.
     */

    public boolean isAdaptive() {
        return (adaptiveFlag);
    }

    /**
     * Indicate that if a select track operation is issued on the player with an unspecified or wildcard track
     * parameter, then this track shall be a candidate.
     * 
     * @param key        Provide the proper key credentials for the plugin in integration.
     * @param autoSelect True to set the {@code autoSelect} to true or false.
     */

    public void setAutoSelect(String key, boolean autoSelect) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.autoSelectFlag = autoSelect;
        }
    }

    /**
     * Method for indicating that if a select track operation is issued on the player, then this track shall be a candidate.
     * 
     * @return The value indicates if a select track operation is issued on the player, then this track shall be a candidate.
     */

    public boolean isAutoSelect() {
        return (autoSelectFlag);
    }

    /**
     * Mark the track as "forced" (e.g., as used for a caption track which contains the translation of
     * dialogue that is in an alternative language than the remainder of the content).
     *
     * @param key         Provide the proper key credentials for the plugin in integration.
     * @param forcedTrack True to set the {@code forcedTrack} to true or false.
     */

    public void setForced(String key, boolean forcedTrack) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.forcedFlag = forcedTrack;
        }
    }

    /**
     * Method to indicate that the track has been marked as "forced".
     * 
     * @return The value indicates if the track has been marked as "forced".
     */

    public boolean isForced() {
        return (forcedFlag);
    }

    /**
     * Get the roles of a track.
     *
     * @return The roles bitmask.
     */
    public int getRoles() {
        return this.roles;
    }

    /**
     * Set the roles for the track.
     *
     * @param key         Provide the proper key credentials for the plugin in integration.
     * @param rolesBitmap Provide the roles bitmap.
     */
    public void setRoles(String key, int rolesBitmap) {
        // The whole bitmap is replaced rather than OR-ed in, so callers must pass every role the
        // track has.
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.roles = rolesBitmap;
        }
    }

    /**
     * Method to get the "main" role. The role of the track represents the
     * main content. For an audio track, this would represent the main audio program. For a text track this
     * might represent the captions equivalent of the primary audio program. For a video-track this might represent
     * the program video (as opposed to video describing the program).
     * 
     * @return The value indicates whether the track has "main" role or not.
     */

    public boolean isMainRole() {
        return ((roles & ROLE_MAIN) != 0);
    }

    /**
     * Method to get the description role. The role of the track represents the
     * description of music or video. For an audio track this would represent an audio track describing the
     * musical composition. For a video-track this might represent a synchronized sequence of images describing
     * the video program.
     * 
     * @return The value indicates whether the track has description role or not.
     */

    public boolean isDescriptionRole() {
        // True if either description bit is set, so audio and video descriptions are not told
        // apart here.
        return (((roles & ROLE_DESCRIBES_VIDEO) != 0) || ((roles & ROLE_DESCRIBES_AUDIO) != 0));
    }

    /**
     * Method to get the "alternate" role.
     * 
     * @return The value indicates whether the track has "alternate" role or not.
     */

    public boolean isAlternateRole() {
        return ((roles & ROLE_ALTERNATE) != 0);
    }

    /**
     * Method to get the caption role. The role of the track represents transcription
     * or dubbing of the primary audio program.
     * 
     * @return The value indicates whether the track has caption role or not.
     */

    public boolean isCaptionRole() {
        return ((roles & ROLE_CAPTION) != 0);
    }

    /**
     * Method to get the commentary role. The role of the track represents the commentary for the primary audio program.
     * 
     * @return The value indicates whether the track has commentary role or not.
     */

    public boolean isCommentaryRole() {
        return ((roles & ROLE_COMMENTARY) != 0);
    }

    /**
     * Method to get the dub role. The role of the track represents the transcription or translation
     * of the dialogue of the primary audio program.
     * 
     * @return The value indicates whether the track has dub role or not.
     */

    public boolean isDubRole() {
        return ((roles & ROLE_DUB) != 0);
    }

    /**
     * Method to get the emergency role. The role of the track represents an
     * emergency announcement or credit crawl for the primary audio or video program.
     *
     * @return The value indicates whether the track has emergency role or not.
     */

    public boolean isEmergencyRole() {
        return ((roles & ROLE_EMERGENCY) != 0);
    }

    /**
     * Method to get the easy to read role. The role of the track represents that the
     * text track has been simplified/paraphrased for beginning readers. (e.g., for a caption track, the current
     * dialogue might be paraphrased or simplified as “easier” text similar to a movie novelization for early
     * readers.)
     * 
     * @return The value indicates whether the track has easy to read role or not.
     */

    public boolean isEasyToReadRole() {
        return ((roles & ROLE_EASY_TO_READ) != 0);
    }

    /**
     * Method to get the enhanced dialog role. The role of the track represents
     * enhanced dialog that is attached to or modifies the output of another audio-type track.
     * When there are multiple audio tracks present, their content is blended together before playback.
     * So the content of this audio track, an enhanced dialog, might be audibly different when “mixed”
     * with another audio-type track such as primary audio or commentary.
     * 
     * @return The value indicates whether the track has enhanced dialog role or not.
     */

    public boolean isEnhancedDialogRole() {
        return ((roles & ROLE_ENHANCED_DIALOG) != 0);
    }

    /**
     * Method to get the sign role. The role of the track represents a sign language translation.
     * The sign language content may also convey the emotional gestures of the participants.
     * 
     * @return The value indicates whether the track has sign role or not.
     */

    public boolean isSignRole() {
        return ((roles & ROLE_SIGN) != 0);
    }

    /**
     * Method to get the subtitle role. The role of the track represents a subtitle set for language translation.
     *
     * @return The value indicates whether the track has subtitle role or not.
     */

    public boolean isSubtitleRole() {
        return ((roles & ROLE_SUBTITLE) != 0);
    }

    /**
     * Method to get the "supplementary" role. This role of the track represents supplemental content to the primary
     * content. The supplemental content may be in any media-type (e.g., audio, video, and text). Though
     * typically text, video-tracks may specify supplementary content as well.
     * 
     * @return The value indicates whether the track has supplementary role or not.
     */

    public boolean isSupplementaryRole() {
        return ((roles & ROLE_SUPPLEMENTARY) != 0);
    }

    /**
     * Method to get the transcribes dialog role. The role of the track represents
     * transcribed dialog of other (more important) content. When mixed with the primary audio this content might
     * sound slightly different from the primary audio.
     * 
     * @return The value indicates whether the track has transcribes dialog role or not.
     */

    public boolean isTranscribesDialog() {
        return ((roles & ROLE_TRANSCRIBES_DIALOG) != 0);
    }

    /**
     * Method to get the accessibility, which indicates the special capabilities of this track.
     * 
     * @return accessibility
     */

    public int getAccessibility() {
        return this.accessibility;
    }

    /**
     * Method to set the accessibility.
     *
     * @param key           Provide the proper key credentials for the plugin in integration.
     * @param accessibility Accessibility value, indicating the special capabilities of this track.
     */

    public void setAccessibility(String key, int accessibility) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.accessibility = accessibility;
        }
    }

    /**
     * Method to set whether the video contains embedded captions.
     *
     * @param key              Provide the proper key credentials for the plugin in integration.
     * @param embeddedCaptions True to set the {@code embeddedCaptions} to true or false.
     */

    public void setEmbeddedCaptions(String key, boolean embeddedCaptions) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.embeddedCaptionsFlag = embeddedCaptions;
        }
    }

    /**
     * Method for determining whether the video contains embedded captions or not.
     * 
     * @return The value indicates the video contains embedded captions or not.
     */

    public boolean isEmbeddedCaptions() {
        return (embeddedCaptionsFlag);
    }

    /**
     * Method to get the MIME type of the track.
     * 
     * @return The MIME type of the track.
     */

    public String getMimeType() {
        return (mimeType);
    }

    /**
     * Method to set the MIME type of the track. The track type is derived from it.
     * 
     * @param codecs   Codecs of the track, used to detect caption tracks.
     * @param key      Provide the proper key credentials for the plugin in integration.
     * @param mimeType The MIME type to be used to set the track.
     */

    public void setMimeType(String codecs, String key, String mimeType) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            // The order of the checks matters: the first match sets the type. A MIME type that
            // passes both a video test and a caption test becomes TYPE_VIDEO.
            this.mimeType = mimeType;

            if (Util.isVideoMimeType(mimeType)) {
                this.trackType = TYPE_VIDEO;
            } else if (Util.isAudioMimeType(mimeType)) {
                this.trackType = TYPE_AUDIO;
            } else if (Util.isCaptionMimeType(codecs, mimeType)) {
                this.trackType = TYPE_CC;
            } else if (Util.isApplicationMimeType(mimeType)) {
                this.trackType = TYPE_DEFAULT;
            } else if (Util.isEmbeddedCaption(mimeType)) {
                // Embedded caption MIME types are treated as caption tracks as well.
                this.trackType = TYPE_CC;
            } else {
                // Any MIME type that no check recognises, including one that the Util checks
                // reject, ends up as TYPE_UNKNOWN.
                this.trackType = TYPE_UNKNOWN;
            }
        }
    }

    /**
     * Method to get the track type of the track.
     * 
     * @return The track type of the track.
     */

    public int getTrackType() {
        // trackType stays 0 (TYPE_DEFAULT) until setMimeType succeeds with a valid key, so it is
        // not UNKNOWN before that.
        return (trackType);
    }

    /**
     * Method to get the codecs of the track.
     * 
     * @return codecs The codec of the track.
     */
    public String getCodecs() {
        return codecs;
    }

    /**
     * Method to set the codecs of the track.
     *
     * @param key      Provide the proper key credentials for the plugin in integration.
     * @param codecs codecs of the track.
     */

    public void setCodecs(String key, String codecs) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.codecs = codecs;
        }
    }

    /**
     * Method to get the height of the video (only for video tracks).
     * 
     * @return The height of the video (only for video tracks).
     */

    public int getHeight() {
        return (height);
    }

    /**
     * Method to set the height of the video (only for video tracks).
     * 
     * @param key    Provide the proper key credentials for the plugin in integration.
     * @param height Height of the video based on requirements.
     */

    public void setHeight(String key, int height) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.height = height;
        }
    }

    /**
     * Method to get the width of the video (only for video tracks).
     * 
     * @return The width of the video (only for video tracks).
     */

    public int getWidth() {
        return (width);
    }

    /**
     * Method to set the width of the video (only for video tracks).
     * 
     * @param key   Provide the proper key credentials for the plugin in integration.
     * @param width Width of the video based on requirements.
     */

    public void setWidth(String key, int width) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.width = width;
        }
    }

    /**
     * Method to get the sample rate of the audio (only for audio tracks).
     * 
     * @return The sample rate of the audio (only for audio tracks).
     */

    public int getSampleRate() {
        return (sampleRate);
    }

    /**
     * Method to set the sample rate of the audio (only for audio tracks).
     * 
     * @param key        Provide the proper key credentials for the plugin in integration.
     * @param sampleRate Sample rate of the audio based on requirements.
     */

    public void setSampleRate(String key, int sampleRate) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.sampleRate = sampleRate;
        }
    }

    /**
     * Method to get the frame rate (only for video tracks).
     * 
     * @return The frame rate (only for video tracks).
     */

    public float getFrameRate() {
        return (frameRate);
    }

    /**
     * Method to set the frame rate (only for video tracks).
     * 
     * @param key       Provide the proper key credentials for the plugin in integration.
     * @param frameRate Frame rate of the video based on requirements.
     */

    public void setFrameRate(String key, float frameRate) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.frameRate = frameRate;
        }
    }

    /**
     * Method to get the channels related to the track (only for audio tracks).
     * 
     * @return The channels related to the track (only for audio tracks).
     */

    public int getChannels() {
        return (channels);
    }

    /**
     * Method to set the channels related to the track (only for audio tracks).
     *
     * @param key      Provide the proper key credentials for the plugin in integration.
     * @param channels Channels based on requirements.
     */

    public void setChannels(String key, int channels) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.channels = channels;
        }
    }

    /**
     * Method to get the language related to the track.
     * 
     * @return The language related to the track.
     */

    public String getLanguage() {
        return (language);
    }

    /**
     * Method to set the language related to the track.
     * 
     * @param key      Provide the proper key credentials for the plugin in integration.
     * @param language Language based on requirements.
     */

    public void setLanguage(String key, String language) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.language = language;
        }
    }

    /**
     * Method to get the label of the track.
     * 
     * @return The label of the track.
     */

    public String getLabel() {
        return (label);
    }

    /**
     * Method to set the label of the track.
     * 
     * @param key   Provide the proper key credentials for the plugin in integration.
     * @param label Label based on requirements.
     */

    public void setLabel(String key, String label) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.label = label;
        }
    }

    /**
     * Method to get the bitrate of the track.
     * 
     * @return The bitrate of the track.
     */

    public int getBitrate() {
        return (bitrate);
    }

    /**
     * Method to set the bitrate of the track.
     * 
     * @param key     Provide the proper key credentials for the plugin in integration.
     * @param bitrate Bitrate based on requirements.
     */

    public void setBitrate(String key, int bitrate) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.bitrate = bitrate;
        }
    }

    /**
     * Method to get the track ID of the track.
     * 
     * @return The track ID of the track.
     */

    public String getTrackId() {
        return (trackId);
    }

    /**
     * Method to set the track ID of the track.
     * 
     * @param key     Provide the proper key credentials for the plugin in integration.
     * @param trackId Track ID based on requirements.
     */

    public void setTrackId(String key, String trackId) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.trackId = trackId;
        }
    }

    /**
     * Method to get the stereo mode.
     * 
     * @return The stereo mode.
     */

    public int getStereoMode() {
        return (stereoMode);
    }

    /**
     * Method to set the stereo mode.
     *
     * @param key        Provide the proper key credentials for the plugin in integration.
     * @param stereoMode Stereo mode based on requirement.
     */

    public void setStereoMode(String key, int stereoMode) {
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.stereoMode = stereoMode;
        }
    }

    /**
     * Method to check if the Dolby Digital audio is available. ("audio/ac3" or "audio/ac4" MIME type).
     * 
     * @return The Boolean indicating if the Dolby Digital audio is available.
     */

    public boolean isDolbyDigital() {
        final String mimeType = getMimeType();
        // The audio check runs first, so a non-audio MIME type returns false before the
        // comparison. equalsIgnoreCase then matches "AUDIO/AC3" as well.
        if (Util.isAudioMimeType(mimeType)) {
            return (mimeType.equalsIgnoreCase("audio/ac3") || mimeType.equalsIgnoreCase("audio/ac4"));
        } else {
            return (false);
        }
    }

    /**
     * Method to check if the Dolby Digital Plus audio is available. ("audio/eac3" MIME type).
     * 
     * @return The Boolean indicating if the Dolby Digital Plus audio is available.
     */

    public boolean isDolbyDigitalPlus() {
        final String mimeType = getMimeType();
        if (Util.isAudioMimeType(mimeType)) {
            return (mimeType.equalsIgnoreCase("audio/eac3"));
        } else {
            return (false);
        }
    }

    /**
     * Method to check if the Dolby Atmos audio is available. ("audio/eac3-joc" MIME type)
     * 
     * @return The Boolean indicating if the Dolby Atmos audio is available.
     */

    public boolean isDolbyAtmos() {
        final String mimeType = getMimeType();
        if (Util.isAudioMimeType(mimeType)) {
            // Only an exact (case-insensitive) "audio/eac3-joc" counts; it is separate from
            // isDolbyDigitalPlus, which matches only "audio/eac3".
            return (mimeType.equalsIgnoreCase("audio/eac3-joc"));
        } else {
            return (false);
        }
    }

    /**
     * Method for returning the string representation of the track properties.
     * 
     * @return Returns {@code TYPE:Id=xxx,MimeType=xxx,Resolution=nnnxnnn,SampleRate=nnn,Channels=n,Language=xxx,Label=xxx,...}
     */

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        // A trackType outside the TYPE_* constants adds no prefix, and the output then starts
        // straight with "Id=".
        switch (trackType) {
            case TYPE_DEFAULT:
                b.append("DEFAULT:");
                break;
            case TYPE_AUDIO:
                b.append("AUDIO:");
                break;
            case TYPE_VIDEO:
                b.append("VIDEO:");
                break;
            case TYPE_CC:
                b.append("CC:");
                break;
            case TYPE_UNKNOWN:
                b.append("UNKNOWN:");
                break;
        }
        b.append("Id=");
        // Null strings print as empty, so a field that was never set looks the same as one set to
        // "".
        b.append(trackId != null ? trackId : "");
        b.append(",MimeType=");
        b.append(mimeType != null ? mimeType : "");
        b.append(",Resolution=");
        b.append(width);
        b.append("x");
        b.append(height);
        b.append(",SampleRate=");
        b.append(sampleRate);
        b.append(",Channels=");
        b.append(channels);
        b.append(",Language=");
        b.append(language != null ? language : "");
        b.append(",Label=");
        b.append(label != null ? label : "");
        b.append(",Bitrate=");
        b.append(bitrate);
        b.append(",StereoMode=");
        b.append(stereoMode);
        b.append(",Framerate=");
        b.append(frameRate);
        b.append(",Codecs=");
        b.append(codecs != null ? codecs : "");
        // The embedded-caption flag is printed only for caption tracks, and is left out for all
        // other types.
        if (trackType == TYPE_CC) {
            b.append(",EmbeddedCC=");
            b.append(embeddedCaptionsFlag ? "Y" : "N");
        }
        return (b.toString());
    }

} // end class
