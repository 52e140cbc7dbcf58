/*
 * Watches a playing player and raises warnings through PlaybackManager, and also builds a map of
 * device build fields. A single lazily created instance holds the heap baseline and check time, so
 * every player id shares one memory history. analyze returns at once unless the player is playing.
 * It flags more than 10 custom threads, and for content longer than 59999 watches heap growth
 * across calls. When metadata 415 is above CPU_THRESHOLD it stores a post-seek bandwidth factor in
 * ObjectStore.
 */
package com.galsavio.android.uvp.player.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.PlaybackManager;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.core.util.Constants;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.exception.MonitoringException;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException;

import java.util.HashMap;
import java.util.Map;

public class ProcessMonitor {

  private static final String TAG = ProcessMonitor.class.getName();

  /**
   * Compared with metadata 415 using a strict greater-than, so 81 triggers the bandwidth factor
   * and 80 does not.
   */
  private static final double CPU_THRESHOLD = 80;

  /**
   * -1 means no baseline yet: the first analyze call for long content only records totalMemory and
   * compares nothing.
   */
  private long lastMemoryAllocation = -1;
  /**
   * Moved forward only when a memory warning is raised, so once 60 s have passed every later call
   * measures again until a warning is raised.
   */
  private long memoryAllocationCheckTime = System.currentTimeMillis();

  public static final String DEVICE_MANUFACTURER = "MANUFACTURER";
  public static final String DEVICE_MODEL = "MODEL";
  public static final String DEVICE_BRAND = "BRAND";
  public static final String DEVICE = "DEVICE";
  public static final String DEVICE_PRODUCT = "PRODUCT";
  public static final String DEVICE_API = "API";

  private static ProcessMonitor thisInstance = null;

  private ProcessMonitor() {
    super();
  }

  /**
   * The class lock makes concurrent first calls build a single instance.
   */
  public static ProcessMonitor getInstance() {
    synchronized (ProcessMonitor.class) {
      if (thisInstance == null) {
        thisInstance = new ProcessMonitor();
      }
    }
    return thisInstance;
  }

  /**
   * Builds a new map on each call; the API level is turned into its decimal string, e.g. "30".
   */
  public static Map<String, String> getDeviceParameters() {
    Map<String, String> ret = new HashMap<>();
    ret.put(DEVICE_BRAND, Build.BRAND);
    ret.put(DEVICE, Build.DEVICE);
    ret.put(DEVICE_MANUFACTURER, Build.MANUFACTURER);
    ret.put(DEVICE_MODEL, Build.MODEL);
    ret.put(DEVICE_PRODUCT, Build.PRODUCT);
    ret.put(DEVICE_API, "" + Build.VERSION.SDK_INT);

    return ret;
  }

  public void analyze(String playerId) {
    try {
      if (!UVPAPI.getInstance().isPlaying(playerId)) {
        return;
      }

      int threadCount = PlaybackManager.getInstance().getCustomThreadCount(playerId);
      // Strict limit: 11 threads warn with code 42, 10 do not.
      if (threadCount > 10) {
        PlaybackManager.getInstance().setWarning(playerId,
            "High Thread Count", Util.concatenate("Thread Count = ", threadCount, "/", 10),
            new MonitoringException(
                "High Thread Count", null), 42);
        AviaLog.w("Thread Count = " + threadCount + "/"
            + 10);
      }

      VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
      boolean vodFlag = false;
      if (videoData != null) {
        long duration = -1;
        Object durationObj = videoData.getMetadata(602);
        if (durationObj != null) {
          duration = (Long) durationObj;
        }
        // Missing duration stays -1; 60000 or more marks the content, 59999 does not.
        if (duration > 59999) {
          vodFlag = true;
        }
      }

      if (vodFlag) {
        boolean memoryWarning = false;

        Context ctx = Util.getContext(playerId);
        long currentMemoryAllocation = -1;
        long now = System.currentTimeMillis();
        if (lastMemoryAllocation > -1) {
          // Heap is re-measured only when more than 60000 ms have passed since
          // memoryAllocationCheckTime.
          if (now - memoryAllocationCheckTime > 60000) {
            currentMemoryAllocation = Runtime.getRuntime().totalMemory();
            // Doubling test against the baseline: with a 50 MB baseline, 101 MB warns and becomes
            // the new baseline, while 100 MB does not.
            if (currentMemoryAllocation > 2 * lastMemoryAllocation) {
              memoryWarning = true;
              lastMemoryAllocation = currentMemoryAllocation;
            }
            if (!memoryWarning) {
              if (ctx != null) {
                ActivityManager activityManager = (ActivityManager) ctx
                    .getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                  int memoryThreshold = activityManager.getMemoryClass();
                  // Compares the stored baseline, not the latest reading, with the memory class in
                  // bytes; a class of 256 gives 268435456, and the long literals keep the product
                  // from overflowing int.
                  if (lastMemoryAllocation > (memoryThreshold * 1024L * 1024L)) {
                    memoryWarning = true;
                  }
                }
              }
            }
          }
        } else {
          lastMemoryAllocation = Runtime.getRuntime().totalMemory();
        }
        if (memoryWarning) {
          PlaybackManager.getInstance().setWarning(playerId,
              "High Memory Usage", "Memory Usage Increased Significantly", new MonitoringException(
                  "High Memory Usage", null), 43);
          // Restarts the 60 s window only after a warning.
          memoryAllocationCheckTime = now;
        }

        // videoData is non-null here because vodFlag is set only inside the null check; the value
        // must be an Integer.
        if (videoData.getMetadata(415) != null && (Integer) videoData.getMetadata(415) > CPU_THRESHOLD) {
          ObjectStore.getInstance().put(
              Util.concatenate("AVIA.postSeekBitrateAdjustment_", playerId),
              Constants.POST_SEEK_BANDWIDTH_FACTOR);
        }
      }
    } catch (UVPAPIException e) {
      // A UVPAPIException from any step ends the analysis and is reported with code 44.
      PlaybackManager
          .getInstance()
          .setWarning(
              playerId,
              "Metrics Error",
              e.getMessage(),
              new MonitoringException("Metrics Error", e), 44);
    }
  }
}
