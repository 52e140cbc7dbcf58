package com.galsavio.android.uvp.player.core.util;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

/**
 * This class defines the preview load control for the ExoPlayer.
 */
public class PreviewLoadControl implements LoadControl {

  private static final String TAG = PreviewLoadControl.class.getName();
  /**
   * This field is static, so every instance shares one fill level, and each constructor call
   * resets it.
   */
  private static long bufferFillLevel;

  /**
   * Creates an instance of PreviewLoadControl.
   */
  public PreviewLoadControl() {
    bufferFillLevel = 17500L;
  }

  /**
   * Gets the allocator.
   * <p>
   *
   * @return The DefaultAllocator object.
   */
  @Override
  public Allocator getAllocator() {
    // A new allocator is returned on every call. It trims unused memory and uses 32768-byte
    // segments.
    return new DefaultAllocator(true, Constants.ALLOCATOR_BLOCK_SIZE);
  }

  /**
   * Callback that is called once a Renderer has been allocated tracks.
   * <p>
   *
   * @param renderers       An array of renderers for which tracks
   *                        have been selected.
   * @param trackGroups     The track groups from which
   *                        tracks were selected.
   * @param trackSelections The track selections for each renderer.
   */
  @Override
  public void onTracksSelected(final Renderer[] renderers, final TrackGroupArray trackGroups,
                               final ExoTrackSelection[] trackSelections) {

  }

  /**
   * Notifies the control that it is prepared for playback.
   * <p>
   */
  @Override
  public void onPrepared() {

  }

  /**
   * Notifies the control that it has been released by the player.
   * <p>
   */
  @Override
  public void onReleased() {

  }

  /**
   * Notifies the control that the player has stopped.
   * <p>
   */
  @Override
  public void onStopped() {

  }

  /**
   * Returns the nominal duration of the buffer retained behind the current playback position.
   * <p>
   *
   * @return The back buffer duration in microseconds.
   */
  @Override
  public long getBackBufferDurationUs() {
    // The value is in microseconds, so this keeps 20 ms of back buffer.
    return 20000L;
  }

  /**
   * Returns whether the back buffer should be retained from the previous keyframe when seeking
   * within the back buffer.
   * <p>
   *
   * @return True or false.
   */
  @Override
  public boolean retainBackBufferFromKeyframe() {
    return false;
  }

  /**
   * Returns whether more media should be loaded according to the amount of data currently buffered
   * and the current playback speed.
   * <p>
   *
   * @param bufferedDurationUs The duration of media currently buffered from the current position.
   * @param playbackSpeed      The current factor by which playback is sped up.
   * @return Whether more media should be loaded.
   */
  @Override
  public boolean shouldContinueLoading(final long playbackPositionUs, final long bufferedDurationUs, final float playbackSpeed) {
    // This converts microseconds to milliseconds. Loading continues below 10 s or below the 17.5 s
    // fill level, and stops once more than 20 s is buffered. For example, 18,000,000 µs is 18000
    // ms, which is above 17500, so loading stops.
    final long adjustedBufferedDuration = bufferedDurationUs / 1000;
    boolean shouldContinue =
        adjustedBufferedDuration < Constants.MIN_PREVIEW_BUFFER_SIZE || adjustedBufferedDuration < bufferFillLevel;
    shouldContinue = shouldContinue && adjustedBufferedDuration <= Constants.MAX_PREVIEW_BUFFER_SIZE;
    AviaLog.d("Should Continue Loading: " + shouldContinue + ", Buffer: " + (adjustedBufferedDuration / 1000)
        + "s[20..]");
    return shouldContinue;
  }

  /**
   * Returns whether playback should be allowed to start or resume.
   * <p>
   *
   * @param bufferedDurationUs The duration of media that's currently buffered.
   * @param playbackSpeed      The current factor by which playback is sped up.
   * @param rebuffering        Whether the playback is currently rebuffering.
   * @return Whether playback should be allowed to start or resume.
   */
  @Override
  public boolean shouldStartPlayback(final long bufferedDurationUs, final float playbackSpeed,
                                     final boolean rebuffering, final long targetLiveOffsetUs) {
    // Both branches use the same 1000 µs (1 ms) threshold, so rebuffering makes no difference.
    return rebuffering ? bufferedDurationUs > 1000 : bufferedDurationUs > 1000;
  }
}
