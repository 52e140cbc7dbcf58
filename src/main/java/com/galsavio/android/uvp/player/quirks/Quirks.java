/*
 * Decides device-dependent ad and audio workarounds, and picks audio and closed-caption tracks for
 * a player id. Flags come from DeviceConfigManager and from per-player keys in ObjectStore.
 * selectAudioAndCaptionTracks accepts only DASH or HLS content with a player and then runs audio
 * selection before caption selection. Both steps can be skipped on a period change unless
 * multi-period DASH is allowed. Audio selection first tries to restore the selected or stored
 * track and otherwise falls back to selectBestAudioTrack. makeSelection records the index in
 * previousIndex and writes flags that gate later audio selection.
 */
package com.galsavio.android.uvp.player.quirks;

import android.content.Context;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.config.DeviceConfigManager;
import com.galsavio.android.uvp.player.core.PlaybackManager;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.BaseResourceConfiguration;
import com.galsavio.android.uvp.player.dao.TrackFormat;
import com.galsavio.android.uvp.player.resource_provider.dao.ResourceProviderInterface;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Quirks {

  /**
   * Weak keys let an entry go once its video data object is no longer referenced elsewhere.
   */
  private static final String TAG = Quirks.class.getName();

  /**
   * Last audio track index chosen by makeSelection for each content (its video data), used to skip
   * reselecting the same index.
   */
  private static final Map<VideoPlayer.VideoData, Integer> previousIndex = new WeakHashMap<>();

  /**
   * Passes onDevice straight to the DeviceConfigManager singleton.
   */
  public static boolean isQuirkNeeded(boolean onDevice) {
    DeviceConfigManager deviceConfig = DeviceConfigManager.getInstance();
    return deviceConfig.isQuirkNeeded(onDevice);
  }

  /**
   * Returns true only when the device quirk applies, the internal player is playing audio whose
   * MIME type is "audio/eac3" (any case), and the content is DASH with Widevine or PlayReady DRM;
   * any missing piece gives false.
   */
  public static boolean isAdSnapBackwardQuirkNeeded(String playerId) {
    if (isQuirkNeeded(true)) {
      VideoPlayer player = Util.getPlayer(playerId);
      if (player != null) {
        SimpleExoPlayer exoPlayer = player.getInternalPlayer();

        if (exoPlayer != null) {
          Format audioFormat = exoPlayer.getAudioFormat();

          if (audioFormat != null && audioFormat.sampleMimeType != null && audioFormat.sampleMimeType
              .equalsIgnoreCase("audio/eac3")) {
            VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
            if (videoData != null && videoData.getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_DASH
                && (videoData.getDrm().getType() == BaseResourceConfiguration.DRM_TYPE_WIDEVINE || videoData
                    .getDrm().getType() == BaseResourceConfiguration.DRM_TYPE_PLAYREADY)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Every DASH content qualifies whenever the device quirk applies.
   */
  public static boolean isAdSnapForwardQuirkNeeded(String playerId) {
    if (isQuirkNeeded(true)) {
      VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
      if (videoData != null) {
        return videoData.getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_DASH;
      }
    }
    return false;
  }

  public static boolean disableAdPremiumAudio(String playerId) {
    Object obj = ObjectStore.getInstance().get("AVIA.disablePremiumAudioForAds");

    // The stored flag must be a Boolean; either it or the device quirk turns premium audio off for
    // ads.
    return (obj != null && (Boolean) obj) || isQuirkNeeded(true);
  }

  /**
   * Stores the index per video data so selectBestAudioTrack can skip the same index later. It
   * writes false to positionDiscontinuity_ so that selectAudioTrack returns early until that key
   * is cleared or set true again. It also records whether the chosen track is premium audio.
   */
  private static void makeSelection(String playerId, VideoPlayer player, int index, TrackFormat trackFormat) {
    previousIndex.put(Util.getVideoData(playerId), index);
    player.setSelectedTrack(TrackFormat.TYPE_AUDIO, index, true);

    ObjectStore.getInstance().put(Util.concatenate("AVIA.positionDiscontinuity_", playerId),
        false);

    ObjectStore.getInstance()
        .put(Util.concatenate("AVIA.hasPremiumAudio_", playerId), Util
            .isPremiumAudioTrack(trackFormat));

    AviaLog.d("Auto Audio Track Selection: " + trackFormat.getTrackId() + "/" + trackFormat
        .getMimeType());
  }

  /**
   * Runs three passes: a decodable "audio/eac3-joc" track, then the default or main track, then
   * the preference list; the last pass to set the candidate decides.
   */
  private static void selectBestAudioTrack(String playerId, Context context, VideoPlayer player,
      boolean inAd, int trackCount, String[] audioTrackPrefs) throws UVPAPIException {
    TrackFormat firstTrackFormat = null;
    TrackFormat candidateTrackFormat = null;
    int firstTrackNumber = -1;
    int candidateTrackNumber = -1;
    List<Object[]> trackList = new ArrayList<>();
    boolean hasJocTrack = false;

    // Stops at the first decodable JOC track, so trackList holds at most one entry.
    for (int i = 0; i < trackCount; i++) {
      TrackFormat trackFormat = UVPAPI.getInstance().getAudioTrackFormat(playerId, i);
      if (trackFormat != null && Util.isAudioMimeType(trackFormat.getMimeType()) && trackFormat
          .getMimeType()
          .equalsIgnoreCase("audio/eac3-joc")
          && Util.isDecoderAvailable(context, trackFormat.getMimeType())) {
        trackList.add(new Object[]{i, trackFormat});
        hasJocTrack = true;
        break;
      }
    }

    if (hasJocTrack) {
      for (Object[] o : trackList) {
        candidateTrackNumber = (int) o[0];
        candidateTrackFormat = (TrackFormat) o[1];
        if (firstTrackNumber == -1) {

          firstTrackNumber = candidateTrackNumber;
          firstTrackFormat = candidateTrackFormat;
        }
        // A main or default JOC track ends the method here and is selected only when the playing
        // format id differs from it; a JOC track without either role stays the candidate and the
        // later passes may replace it.
        if ((candidateTrackFormat.isMainRole() || candidateTrackFormat.isDefault())) {
          if (player.getInternalPlayer() != null && player.getInternalPlayer()
              .getAudioFormat() != null && !Util.emptyIfNull(player.getInternalPlayer()
              .getAudioFormat().id).equals(Util.emptyIfNull(firstTrackFormat.getTrackId()))) {
            makeSelection(playerId, player, candidateTrackNumber, candidateTrackFormat);
          }
          return;
        }
      }
    }

    // The default/main track becomes the candidate that the preference pass falls back on
    for (int i = 0; i < trackCount; i++) {
      TrackFormat trackFormat = UVPAPI.getInstance().getAudioTrackFormat(playerId, i);
      if (trackFormat != null && Util.isAudioMimeType(trackFormat.getMimeType()) && Util
          .isDecoderAvailable(context, trackFormat.getMimeType())) {
        // Only the first decodable default or main track is considered; it becomes the candidate
        // only when it is not the one playing, otherwise the earlier candidate stays.
        if ((trackFormat.isDefault() || trackFormat.isMainRole())) {
          if (player.getInternalPlayer() != null && player.getInternalPlayer()
              .getAudioFormat() != null &&
              !Util.emptyIfNull(player.getInternalPlayer().getAudioFormat().id)
                  .equals(Util.emptyIfNull(trackFormat.getTrackId()))) {
            candidateTrackNumber = i;
            candidateTrackFormat = trackFormat;
          }
          break;
        }
      }
    }

    // Each preference is tried in order. The first one that matches a decodable track replaces the
    // candidate, even when that track is already playing; with no match the candidate of the
    // previous passes stays.
    prefs:
    for (String mime : audioTrackPrefs) {
      for (int i = 0; i < trackCount; i++) {
        TrackFormat trackFormat = UVPAPI.getInstance().getAudioTrackFormat(playerId, i);
        if (trackFormat != null && Util.isAudioMimeType(trackFormat.getMimeType()) && Util
            .isDecoderAvailable(context, trackFormat.getMimeType())) {
          // Preference order beats track order: with prefs {"audio/ac3", "audio/mp4a-latm"}, an
          // ac3 track at index 3 wins over mp4a at index 0.
          if (mime.equalsIgnoreCase(trackFormat.getMimeType())) {
            candidateTrackNumber = i;
            candidateTrackFormat = trackFormat;
            break prefs;
          }
        }
      }
    }
    // The candidate is skipped if its index equals the one recorded for this content; a missing
    // entry gives null, which never equals the boxed index.
    if (candidateTrackNumber > -1 && candidateTrackFormat != null) {
      // Like the earlier guards, nothing is selected while the player has no audio format.
      if (!Integer.valueOf(candidateTrackNumber).equals(previousIndex.get(Util.getVideoData(playerId)))
          && player.getInternalPlayer() != null && player.getInternalPlayer().getAudioFormat() != null
          && !Util.emptyIfNull(player.getInternalPlayer().getAudioFormat().id)
          .equals(Util.emptyIfNull(candidateTrackFormat.getTrackId()))) {
        makeSelection(playerId, player, candidateTrackNumber, candidateTrackFormat);
      }
    }
  }

  public static void selectAudioTrack(String playerId, boolean onPeriodChange,
      String[] audioTrackPrefs) {
    // On a period change, only DASH content whose multuPeriodDash flag is absent or true goes on.
    if (onPeriodChange) {
      VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
      if (videoData != null && videoData.getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_DASH) {
        Object multiPeriodDash = ObjectStore.getInstance()
            .get(Util.concatenate("AVIA.multuPeriodDash_", playerId));
        if (multiPeriodDash == null || (Boolean) multiPeriodDash) {
          // do nothing
        } else {
          return;
        }
      } else {
        return;
      }
    }
    Object discontinuity = ObjectStore.getInstance()
        .get(Util.concatenate("AVIA.positionDiscontinuity_", playerId));
    // An absent or true flag lets selection run; the false written by makeSelection stops it.
    if (discontinuity == null || (Boolean) discontinuity) {
      // do nothing
    } else {
      return;
    }

    VideoPlayer player = Util.getPlayer(playerId);
    if (player == null) {
      return;
    }

    boolean inAd = false;
    ResourceProviderInterface resourceProvider = PlaybackManager.getInstance()
        .getCurrentResourceProvider(playerId);
    if (resourceProvider != null) {
      // inAd is passed on to selectBestAudioTrack.
      inAd = resourceProvider.isInAdPod();
    }

    try {
      Context context = Util.getContext(playerId);
      VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
      int trackCount = player.getTrackCount(TrackFormat.TYPE_AUDIO, videoData != null && videoData.getLiveFlag());
      // With one audio track or fewer there is nothing to choose.
      if (trackCount > 1) {
        int selectedNum = UVPAPI.getInstance().getSelectedTrack(playerId, TrackFormat.TYPE_AUDIO);
        // -1 means nothing is selected, so the restore branches are skipped and the best-track
        // pass runs.
        if (selectedNum != -1) {
          Object previousTrackObject = ObjectStore.getInstance()
              .get(Util.concatenate("AVIA.audioTrack_", playerId));
          // With no stored track, the currently selected track is looked up again among the
          // decodable tracks. It is re-applied only if it is not playing, and the method returns
          // once it is found; if nothing matches, control falls through to selectBestAudioTrack.
          if (previousTrackObject == null) {
            TrackFormat selectedTrackFormat = UVPAPI.getInstance()
                .getAudioTrackFormat(playerId, selectedNum);

            for (int i = 0; i < trackCount; i++) {
              TrackFormat trackFormat = UVPAPI.getInstance().getAudioTrackFormat(playerId, i);
              if (trackFormat != null && Util.isAudioMimeType(trackFormat.getMimeType()) && Util
                  .isDecoderAvailable(context, trackFormat.getMimeType())) {
                if (selectedTrackFormat != null && Util.equals(trackFormat, selectedTrackFormat)) {
                  if (player.getInternalPlayer() != null && player.getInternalPlayer()
                      .getAudioFormat() != null &&
                      !Util.emptyIfNull(player.getInternalPlayer().getAudioFormat().id)
                          .equals(Util.emptyIfNull(trackFormat.getTrackId()))) {
                    makeSelection(playerId, player, i, trackFormat);
                  }

                  return;
                }
              }
            }
          } else {
            // The stored value must be a TrackFormat; the first decodable track that Util.equals
            // treats as equal to it is restored the same way.
            TrackFormat previousTrack = (TrackFormat) previousTrackObject;
            for (int i = 0; i < trackCount; i++) {
              TrackFormat trackFormat = UVPAPI.getInstance().getAudioTrackFormat(playerId, i);
              if (trackFormat != null && Util.isAudioMimeType(trackFormat.getMimeType()) && Util
                  .isDecoderAvailable(context, trackFormat.getMimeType())) {
                if (Util.equals(trackFormat, previousTrack)) {
                  if (player.getInternalPlayer() != null && player.getInternalPlayer()
                      .getAudioFormat() != null &&
                      !Util.emptyIfNull(player.getInternalPlayer().getAudioFormat().id)
                          .equals(Util.emptyIfNull(trackFormat.getTrackId()))) {
                    makeSelection(playerId, player, i, trackFormat);
                  }
                  return;
                }
              }
            }
          }
        }
        // Reached when nothing is selected or when no decodable track matched the selected or
        // stored one.
        selectBestAudioTrack(playerId, context, player, inAd, trackCount, audioTrackPrefs);
      }
    } catch (UVPAPIException e) {
      // Errors from the track queries are reported with code 41.
      PlaybackManager.getInstance()
          .setWarning(playerId, "Playback Error", e.getMessage(), e,
              41);
    }
  }

  /**
   * Uses the same period-change gate as audio selection but has no discontinuity check, and acts
   * with just one caption track.
   */
  public static void selectClosedCaptionTrack(String playerId, boolean onPeriodChange) {

    if (onPeriodChange) {
      VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
      if (videoData != null && videoData.getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_DASH) {
        Object multiPeriodDash = ObjectStore.getInstance()
            .get(Util.concatenate("AVIA.multuPeriodDash_", playerId));
        if (multiPeriodDash == null || (Boolean) multiPeriodDash) {
          // do nothing
        } else {
          return;
        }
      } else {
        return;
      }
    }

    VideoPlayer player = Util.getPlayer(playerId);
    if (player == null) {
      return;
    }

    try {
      VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
      int trackCount = player.getTrackCount(TrackFormat.TYPE_CC, videoData != null && videoData.getLiveFlag());
      if (trackCount > 0) {
        int selectedNum = UVPAPI.getInstance().getSelectedTrack(playerId, TrackFormat.TYPE_CC);
        // When nothing is selected, the method does nothing; there is no fallback pass for
        // captions.
        if (selectedNum != -1) {
          Object previousLanguageObject = ObjectStore.getInstance()
              .get(Util.concatenate("AVIA.ccLanguage_", playerId));
          if (previousLanguageObject == null) {
            TrackFormat selectedTrackFormat = UVPAPI.getInstance()
                .getClosedCaptionTrackFormat(playerId, selectedNum);

            for (int i = 0; i < trackCount; i++) {
              TrackFormat trackFormat = UVPAPI.getInstance()
                  .getClosedCaptionTrackFormat(playerId, i);
              if (trackFormat != null && Util
                  .isCaptionMimeType(playerId, trackFormat.getMimeType())) {
                if (selectedTrackFormat != null && Util.equals(trackFormat, selectedTrackFormat)) {
                  // The track is set only when an internal player exists, but the method returns
                  // after the first match either way.
                  if (player.getInternalPlayer() != null) {
                    player.setSelectedTrack(TrackFormat.TYPE_CC, i, true);
                    AviaLog.d(
                        "Selected Closed Caption Track Selection: " + trackFormat
                            .getTrackId() + "/" + trackFormat.getMimeType());
                  }
                  return;
                }
              }
            }
          } else {
            // The stored value must be a String; the first caption track whose language equals it
            // exactly (case-sensitive) is selected.
            String previousLanguage = (String) previousLanguageObject;
            for (int i = 0; i < trackCount; i++) {
              TrackFormat trackFormat = UVPAPI.getInstance()
                  .getClosedCaptionTrackFormat(playerId, i);
              if (trackFormat != null && Util
                  .isCaptionMimeType(playerId, trackFormat.getMimeType())) {
                if (previousLanguage.equals(trackFormat.getLanguage())) {
                  if (player.getInternalPlayer() != null) {
                    player.setSelectedTrack(TrackFormat.TYPE_CC, i, true);
                    AviaLog.d(
                        "Selected Closed Caption Track Selection: " + trackFormat
                            .getTrackId() + "/" + trackFormat.getMimeType());
                  }
                  return;
                }
              }
            }
          }
        }
      }
    } catch (UVPAPIException e) {
      PlaybackManager.getInstance()
          .setWarning(playerId, "Playback Error", e.getMessage(), e,
              41);
    }
  }

  /**
   * Does nothing unless video data exists, the content is DASH or HLS, and a player is present;
   * audio is chosen before captions.
   */
  public static void selectAudioAndCaptionTracks(String playerId, String[] audioTrackPrefs) {
    VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
    if (videoData == null) {
      return;
    }
    if (videoData.getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_DASH || videoData
        .getContentType() == VideoPlayer.VideoData.CONTENT_TYPE_HLS) {
      // do nothing;
    } else {
      return;
    }

    VideoPlayer player = Util.getPlayer(playerId);
    if (player == null) {
      return;
    }
    selectAudioTrack(playerId, false, audioTrackPrefs);
    selectClosedCaptionTrack(playerId, false);
  }

}
