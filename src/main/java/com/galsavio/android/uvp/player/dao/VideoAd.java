/*
 * Describes one inserted ad whose ids, pod and timing are fixed at construction; only the played
 * flag changes later, through setPlayed guarded by the internal key from Util. equals and hashCode
 * rely on pod, timing and ad id, so instances built separately for the same slot compare equal.
 */
package com.galsavio.android.uvp.player.dao;

import com.galsavio.android.uvp.player.core.util.Util;

/**
 * Description of an ad inserted in the stream: its position on the timeline, its pod and the ids
 * reported to trackers.
 */
public final class VideoAd implements Cloneable {

    public static final int AD_POD_TYPE_UNKNOWN = 100;
    public static final int AD_POD_TYPE_PRE = 101;
    public static final int AD_POD_TYPE_MID = 102;
    public static final int AD_POD_TYPE_POST = 103;

    private final String adId;
    private final String creativeId;
    private final int pod;
    private final int adPodType;
    private final long startTime;
    private final long duration;
    private final boolean holiday;
    private final String[] adWrapperSystems = new String[0];
    private final String[] adWrapperIds = new String[0];
    private final String[] adWrapperCreativeIds = new String[0];
    private boolean played;

    public VideoAd(final String adId, final String creativeId, final int pod, final int adPodType,
                   final long startTime, final long duration, final boolean holiday) {
        this.adId = adId;
        this.creativeId = creativeId;
        this.pod = pod;
        this.adPodType = adPodType;
        this.startTime = startTime;
        this.duration = duration;
        this.holiday = holiday;
    }

    public String getAdId() {
        return adId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public int getPod() {
        return pod;
    }

    public int getAdPodType() {
        return adPodType;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * For example, startTime 10000 and duration 15000 give 25000, in the same unit as the two
     * fields.
     */
    public long getEndTime() {
        return startTime + duration;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isHoliday() {
        return holiday;
    }

    public String[] getAdWrapperSystems() {
        return adWrapperSystems;
    }

    public String[] getAdWrapperIds() {
        return adWrapperIds;
    }

    public String[] getAdWrapperCreativeIds() {
        return adWrapperCreativeIds;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(final String key, final boolean played) {
        // Only the key returned by Util.getInternalMethodKeyTag() changes the flag; any other key
        // is ignored without error, and a null key throws NullPointerException from equals.
        if (key.equals(Util.getInternalMethodKeyTag())) {
            this.played = played;
        }
    }

    @Override
    public VideoAd clone() {
        try {
            // The clone is shallow and shares the wrapper arrays with this ad; since the class
            // implements Cloneable, the catch is not reached.
            return (VideoAd) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof VideoAd)) {
            return false;
        }
        final VideoAd ad = (VideoAd) object;
        // creativeId, adPodType, holiday and played take no part, so ads differing only in these
        // are equal.
        return pod == ad.pod && startTime == ad.startTime && duration == ad.duration
                && Util.emptyIfNull(adId).equals(Util.emptyIfNull(ad.adId));
    }

    @Override
    public int hashCode() {
        // Built only from fields that equals compares, so equal ads hash alike; the cast keeps the
        // low 32 bits of startTime.
        return Util.emptyIfNull(adId).hashCode() * 31 + (int) startTime;
    }
}
