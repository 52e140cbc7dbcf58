/*
 * Holds one chapter's index, offset, length, display name and metadata, all fixed at construction
 * and read back through getters. The metadata map is stored and returned as the same reference the
 * caller passed in, so later changes to that map show through getMetadata.
 */
package com.galsavio.android.uvp.player.dao;

import java.util.Map;

@SuppressWarnings("unused")
public class ChapterData {

    private final int index;
    private final long offset;
    private final long length;
    private final String friendlyName;
    private final Map<String, CustomData<?>> metadata;

    public ChapterData(int index, long offset, long length, String friendlyName, Map<String, CustomData<?>> metadata) {

        this.index = index;
        this.offset = offset;
        this.length = length;
        this.friendlyName = friendlyName;
        this.metadata = metadata;

    }

    public int getIndex() {
        return index;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public Map<String, CustomData<?>> getMetadata() {
        return metadata;
    }
}
