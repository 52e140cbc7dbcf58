package com.galsavio.android.uvp.player.core.util;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.event.EventDistributor;
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class defines the object store for the most data/objects used by the SDK. The software caters
 * for multiple players running concurrently.  Therefore this store of objects is important for the
 * handover and transfer of data and object between different segments of the software that are all
 * operating with a specified playerId context.
 */
public final class ObjectStore {

  private static final String TAG = ObjectStore.class.getName();

  /**
   * The instance is created lazily under the class lock. Reads of the instance after the block
   * rely on that lock for visibility.
   */
  private static ObjectStore objectStore;

  private final Map <String, Object> objectMap;

  /**
   * Creates an instance of ObjectStore.
   */
  private ObjectStore() {
    objectMap = new ConcurrentHashMap <>();
  }

  /**
   * Gets the singleton instance of ObjectStore.
   * <p>
   *
   * @return The ObjectStore object.
   */
  public static ObjectStore getInstance() {
    synchronized (ObjectStore.class) {
      if (objectStore == null) {
        objectStore = new ObjectStore();
      }
    }
    return objectStore;
  }

  /**
   * Puts an object in object store based on the key.
   * <p>
   *
   * @param key    The key.
   * @param object The object.
   */
  public void put(final String key, final Object object) {
    if (object == null) {
      objectMap.remove(key);
    } else {
      objectMap.put(key, object);
    }
  }

  /**
   * Gets the object from the object store based on the key.
   * <p>
   *
   * @param key The key.
   * @return The object.
   */
  public Object get(final String key) {
    return objectMap.get(key);
  }

  /**
   * Checks whether the object in object store contains the key.
   * <p>
   *
   * @param key The key.
   * @return True or false.
   */
  public boolean has(final String key) {
    return objectMap.containsKey(key);
  }

  /**
   * Removes the object from object store.
   * <p>
   *
   * @param key The key.
   */
  public void remove(final String key) {
    objectMap.remove(key);
  }

  /**
   * Cleans up the object store to free some of the memory.
   * <p>
   *
   * @param playerId The playerId.
   */
  public void cleanup(final String playerId) {
    Util.reclaimAllocatedMemory(playerId);
    if (playerId == null) {
      AviaLog.d("ObjectStore Cleanup #1");
      final Object playersObject = getInstance().get("AVIA.players");
      if (playersObject != null) {
        final Map <String, VideoPlayer> videoPlayers = (Map <String, VideoPlayer>) playersObject;
        for (String key : videoPlayers.keySet()) {
          final VideoPlayer videoPlayer = videoPlayers.get(key);
          if (videoPlayer != null) {
            try {
              videoPlayer.clearVideoSurface();
              final Object threadObject = getInstance().get(Util
                  .concatenate("AVIA.seekThumbnailLoadThread_",
                      videoPlayer.getPlayerId()));
              if (threadObject != null) {
                final CustomThread seekThumbnailLoadThread = (CustomThread) threadObject;
                seekThumbnailLoadThread.interrupt();
              }
            } catch (Exception e) {
              AviaLog.e("Exception (34): " + e.getMessage(), e);
            }
          }
        }
      }
      // A copied key list is iterated, so removing entries from the map during the loop is
      // allowed.
      final List <String> keys = getInstance().getKeys();
      final Iterator <String> i = keys.iterator();
      while (i.hasNext()) {
        final String key = i.next();
        if (!Util.isRetainField(key)) {
          objectMap.remove(key);
        }
      }
    } else {
      final Object surfaceObject =
          getInstance().get(Util.concatenate("AVIA.playerSurface_", playerId));
      if (surfaceObject != null) {
        final VideoPlayer.PlayerSurface playerSurface = (VideoPlayer.PlayerSurface) surfaceObject;
        final Object inlineInterface = playerSurface.getUvpInlineInterface();
        EventDistributor.getInstance().cleanupSubscription((EventHandlerInterface) inlineInterface);
      }

      final int playlistCount = UVPAPI.getInstance().getPlaylistCount(playerId);
      // While a playlist still has entries, the player's video data and counters are kept for the
      // next item.
      if (playlistCount == 0) {
        getInstance().remove(
            Util.concatenate("AVIA.videoData0_", playerId));
        getInstance()
            .remove(Util.concatenate("AVIA.videoData_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.playerSurface_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.adContainer_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.background_", playerId));
        getInstance()
            .remove(Util.concatenate("AVIA.allocator_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.lastLoadedUrl_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.lastId3Id_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.lastSegmentDownloaded_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.discontinuityCount_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.criticalErrorCount_", playerId));
        getInstance()
            .remove(Util.concatenate("AVIA.adCount_", playerId));
        getInstance()
            .remove(Util.concatenate("AVIA.adPodCount_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.autoReloadCount_", playerId));
        getInstance()
            .remove(Util.concatenate("AVIA.errorCount_", playerId));
        getInstance()
            .remove(Util.concatenate("AVIA.id3Count_", playerId));
        getInstance().remove(
            Util.concatenate("AVIA.seekOperationCount_", playerId));
        getInstance().remove(Util.concatenate(
            "AVIA.seekThumbnailLoadCount_", playerId));
        getInstance()
            .remove(Util.concatenate("AVIA.warnCount_", playerId));
      }
      final Object threadObject =
          getInstance().get(Util
              .concatenate("AVIA.seekThumbnailLoadThread_", playerId));
      if (threadObject != null) {
        final CustomThread seekThumbnailLoadThread = (CustomThread) threadObject;
        seekThumbnailLoadThread.interrupt();
      }

      final Object playersObject = getInstance().get("AVIA.players");
      if (playersObject != null) {
        final Map <String, VideoPlayer> videoPlayers = (Map <String, VideoPlayer>) playersObject;
        final VideoPlayer videoPlayer = videoPlayers.get(playerId);
        if (videoPlayer != null) {
          try {
            videoPlayer.clearVideoSurface();
          } catch (Exception e) {
            AviaLog.e("Exception (35): " + e.getMessage(), e);
          }
          videoPlayers.remove(playerId);
        }
      }
    }
  }

  /**
   * Gets the list of keys in object store.
   * <p>
   *
   * @return The list of keys in object store.
   */
  public synchronized List <String> getKeys() {
    final List <String> list = new ArrayList <>();
    list.addAll(objectMap.keySet());
    return list;
  }
}
