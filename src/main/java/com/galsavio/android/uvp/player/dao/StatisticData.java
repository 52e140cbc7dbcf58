/*
 * Keeps a thread-safe map of player statistics, keyed by the int constants below, and renders it
 * as text for logging. Every read and write takes the monitor of metadataMap, so writers on one
 * thread and readers on another never touch the HashMap at the same time. The public toString
 * walks each key, maps it to a readable name, and hands each value to a private recursive
 * formatter that flattens nested maps, lists and object arrays.
 */
package com.galsavio.android.uvp.player.dao;

import com.galsavio.android.uvp.player.core.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class for storing player statistics keyed by the constants below.
 */

@SuppressWarnings({"rawtypes", "unchecked"})
public final class StatisticData {

    // Custom metadata keys

    public static final int EVENT_COUNT = 1;

    public static final int EVENT_HANDLER_TIMEOUT_COUNT = 2;

    public static final int CDN = 3;

    public static final int DROPPED_FRAMES = 4;

    public static final int AUTO_RELOAD_COUNT = 5;

    public static final int BUFFERED_DURATION = 6;

    public static final int BUFFERING_COUNT = 7;

    public static final int CACHED_REQUEST_COUNT = 8;

    public static final int FRAMES_COUNT = 9;

    public static final int FRAME_RATE = 10;

    public static final int NETWORK_REQUEST = 11;

    /**
     * A mapping that stores the metadata for the video.
     */

    private final Map<Integer, Object> metadataMap = new HashMap<Integer, Object>();

    /**
     * Method for setting metadata keys and values. Null values are ignored.
     * 
     * @param key   Metadata key.
     * @param value Any object associated with the key.
     */

    public void setMetadata(Integer key, Object value) {
        // Skipping null keeps a stored entry from being cleared by a null value, so getMetadata
        // returns null only for a key that was never set; a second call with a non-null value
        // replaces the first.
        if (value != null) {
            synchronized (metadataMap) {
                metadataMap.put(key, value);
            }
        }
    }

    /**
     * Method for retrieving metadata object that is associated with the key.
     * 
     * @param key The metadata key that has an associated object.
     * @return The object that is associated with the key.
     */

    public Object getMetadata(Integer key) {
        // The same lock as the writers is needed because a HashMap read during a concurrent put
        // can see a half-updated table.
        synchronized (metadataMap) {
            return (metadataMap.get(key));
        }
    }

    /**
     * Method for returning the string representation of the metadata.
     * 
     * @return The string representation of the metadata.
     */

    @Override
    public String toString() {
        // The whole loop stays under one lock so no put can change the key set mid-iteration; the
        // nested getMetadata and toString(Object) calls take the same monitor again, which Java
        // allows because monitors are reentrant.
        synchronized (metadataMap) {
            StringBuilder b = new StringBuilder();
            b.append("[");
            for (Integer key : metadataMap.keySet()) {
                // A key that matches no case keeps this empty name, giving an entry like
                // "(Name=,Value=42)".
                String keyName = "";

                switch (key) {

                    case EVENT_COUNT:
                        keyName = "EVENT_COUNT";
                        break;

                    case EVENT_HANDLER_TIMEOUT_COUNT:
                        keyName = "EVENT_HANDLER_TIMEOUT_COUNT";
                        break;

                    case CDN:
                        keyName = "CDN";
                        break;

                    case DROPPED_FRAMES:
                        keyName = "DROPPED_FRAMES";
                        break;

                    case AUTO_RELOAD_COUNT:
                        keyName = "AUTO_RELOAD_COUNT";
                        break;

                    case BUFFERED_DURATION:
                        keyName = "BUFFERED_DURATION";
                        break;

                    case BUFFERING_COUNT:
                        keyName = "BUFFERING_COUNT";
                        break;

                    case CACHED_REQUEST_COUNT:
                        keyName = "CACHED_REQUEST_COUNT";
                        break;

                    case FRAMES_COUNT:
                        keyName = "FRAME_COUNT";
                        break;

                    case FRAME_RATE:
                        keyName = "FRAME_RATE";
                        break;

                    case NETWORK_REQUEST:
                        keyName = "NETWORK_REQUEST";
                        break;
                }

                b.append("(Name=");
                b.append(keyName);
                b.append(",Value=");
                // Each value is formatted recursively, so a stored list holding 5 and 7 appears as
                // Value=[5,7].
                b.append(toString(getMetadata(key)));
                b.append(")");
            }
            b.append("]");
            return (b.toString());
        }
    }

    // -----------------------------------------------------
    // Private methods
    // -----------------------------------------------------

    private String toString(Object object) {
        synchronized (metadataMap) {
            // Map entries come out as key=value pairs, with each value formatted recursively, so a
            // map from "a" to a list of 1 and 2 becomes "[a=[1,2]]".
            if (object instanceof Map) {
                Map map = (Map)object;
                StringBuilder b = new StringBuilder();
                for (Object key : map.keySet()) {
                    // A separator is added only once the builder already holds text, which puts
                    // commas between items but not before the first one.
                    if (b.length() > 0) {
                        b.append(",");
                    }
                    b.append(key);
                    b.append("=");
                    b.append(toString(map.get(key)));
                }
                return (Util.concatenate("[", b.toString(), "]"));
            } else if (object instanceof List) {
                List list = (List)object;
                StringBuilder b = new StringBuilder();
                for (Object o : list) {
                    if (b.length() > 0) {
                        b.append(",");
                    }
                    b.append(toString(o));
                }
                return (Util.concatenate("[", b.toString(), "]"));
            } else if (object instanceof Object[]) {
                Object[] array = (Object[])object;
                StringBuilder b = new StringBuilder();
                for (Object o : array) {
                    if (b.length() > 0) {
                        b.append(",");
                    }
                    b.append(toString(o));
                }
                return (Util.concatenate("[", b.toString(), "]"));
            } else {
                // Anything that is not a container is shown through its own toString, which ends
                // the recursion.
                return (object.toString());
            }
        }
    }

} // end class
