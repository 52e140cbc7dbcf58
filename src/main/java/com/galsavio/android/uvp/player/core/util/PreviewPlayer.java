package com.galsavio.android.uvp.player.core.util;

import android.view.View;

import com.galsavio.android.uvp.player.dao.PlaybackPosition;
import com.galsavio.android.uvp.player.dao.PreviewInterface;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * This class defines a player used for previews.
 */
public class PreviewPlayer {

  private static final String TAG = PreviewPlayer.class.getName();

  private final String playerId;
  private final SimpleExoPlayer player;
  private PreviewInterface callback;
  private String url;
  private boolean renderedFlag;
  private final View playerView;
  private UVPBandwidthMeter bandwidthMeter;
  /**
   * The loop flag is not volatile, so the loop thread is not guaranteed to see the change made by
   * stopEventLoop.
   */
  private boolean eventLoopFlag;
  private Thread eventLoopThread;

  /**
   * Creates an instance of PreviewPlayer.
   *
   * @param playerId      The playerId.
   * @param player        The player.
   * @param callback      The callback.
   * @param url           The url.
   * @param playerView    The playerView.
   * @param bandwidthMeter The bandwidth meter.
   */
  public PreviewPlayer(final String playerId, final SimpleExoPlayer player,
                       final PreviewInterface callback, final String url,
                       final View playerView, final UVPBandwidthMeter bandwidthMeter) {
    this.playerId = playerId;
    this.player = player;
    this.callback = callback;
    this.url = url;
    this.playerView = playerView;
    this.bandwidthMeter = bandwidthMeter;
    this.renderedFlag = false;
    this.eventLoopFlag = true;
  }

  /**
   * Gets the playerId.
   * <p>
   *
   * @return The playerId.
   */
  public String getPlayerId() {
    return playerId;
  }

  /**
   * Gets the player object.
   * <p>
   *
   * @return The SimpleExoPlayer object.
   */
  public SimpleExoPlayer getPlayer() {
    return player;
  }

  /**
   * Gets the callback.
   * <p>
   *
   * @return The PreviewInterface.
   */
  public PreviewInterface getCallback() {
    return callback;
  }

  /**
   * Sets the callback.
   * <p>
   *
   * @param callback The callback.
   */
  public void setCallback(final PreviewInterface callback) {
    this.callback = callback;
  }

  /**
   * Gets the url.
   * <p>
   *
   * @return The url.
   */
  public String getUrl() {
    return url;
  }

  /**
   * Sets the url.
   * <p>
   *
   * @param url The url.
   */
  public void setUrl(final String url) {
    this.url = url;
  }

  /**
   * Returns whether the state is render or not.
   * <p>
   *
   * @return True or false.
   */
  public boolean isRendered() {
    return renderedFlag;
  }

  /**
   * Sets the render state.
   * <p>
   *
   * @param rendered True or false.
   */
  public void setRendered(final boolean rendered) {
    this.renderedFlag = rendered;
  }

  /**
   * Gets the playerView.
   * <p>
   *
   * @return The View.
   */
  public View getPlayerView() {
    return playerView;
  }

  /**
   * Gets the bandwidth meter object.
   * <p>
   *
   * @return The UVPBandwidthMeter object.
   */
  public UVPBandwidthMeter getBandwidthMeter() {
    return bandwidthMeter;
  }

  /**
   * Runs the event loop.
   * <p>
   */
  public void runEventLoop() {
    // Each call starts a new thread, and all such threads share the one flag. Calling this twice
    // would run two loops.
    eventLoopThread = new Thread() {
      public void run() {
        while (eventLoopFlag) {
          try {
            boolean isPlaying = player.getPlayWhenReady();
            if (isPlaying) {
              final long duration = player.getContentDuration();
              // A negative duration, meaning not yet known, skips the progress report.
              if (duration >= 0) {
                final UVPEvent event =
                    new UVPEvent(playerId, UVPEvent.EVENT_PREVIEW, UVPEvent.EVENT_SUB_PROGRESS);
                final PlaybackPosition playbackPosition = new PlaybackPosition();
                long position = player.getContentPosition();
                playbackPosition.setContentPosition(position);
                playbackPosition.setContentDuration(duration);
                // Preview content is treated as non-live VOD, so the absolute values equal the
                // content values.
                playbackPosition.setAbsolutePosition(playbackPosition.getContentPosition());
                playbackPosition.setAbsoluteDuration(playbackPosition.getContentDuration());
                playbackPosition.setLive(false);
                event.setPlaybackPosition(Util.getInternalMethodKeyTag(), playbackPosition);
                Util.sendEventNotification(event);

                if (callback != null) {
                  callback.onProgress(playerId, playbackPosition);
                }
              }
            }
            // Progress is polled about every 500 ms. Exceptions are swallowed so that the loop
            // continues until the flag is cleared.
            Util.delay(500);
          } catch (Exception e) {
            // No-op
          }
        }
      }
    };
    eventLoopThread.start();
  }

  /**
   * Stops the event loop.
   * <p>
   */
  public void stopEventLoop() {
    this.eventLoopFlag = false;
  }
}
