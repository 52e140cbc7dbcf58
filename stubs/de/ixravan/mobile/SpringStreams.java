/*
 * Stand-in for the Kantar SpringStreams SDK (de.ixravan.mobile, not served by any registry): the
 * audience measurement sensor of one site and app. track starts measuring a stream (its "stream"
 * and "cq" values and what the adapter reports about player, playhead, duration and screen),
 * Stream.stop ends it, unload stops every stream. What the real sensor would send is kept in
 * RECORDED and logged; nothing leaves the machine.
 */
package de.ixravan.mobile;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SpringStreams {

    private static final String TAG = "SpringStreams";

    /** Every measurement, in order: "<event> site=<name> app=<name> <details>". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private final String siteName;
    private final String appName;
    private final List<Stream> streams = new ArrayList<>();
    private boolean debug;

    private SpringStreams(final String siteName, final String appName) {
        this.siteName = siteName;
        this.appName = appName;
    }

    public static SpringStreams getInstance(final String siteName, final String appName, final Context context) {
        return new SpringStreams(siteName, appName);
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public synchronized Stream track(final StreamAdapter adapter, final Map<String, Object> data) {
        final Stream stream = new Stream(this, adapter, data);
        streams.add(stream);
        record("start", stream);
        return stream;
    }

    public synchronized void unload() {
        for (Stream stream : new ArrayList<>(streams)) {
            stream.stop();
        }
        record("unload", null);
    }

    synchronized void stopped(final Stream stream) {
        if (streams.remove(stream)) {
            record("stop", stream);
        }
    }

    private void record(final String event, final Stream stream) {
        final StringBuilder line = new StringBuilder(event).append(" site=").append(siteName).append(" app=").append(appName);
        if (stream != null) {
            final StreamAdapter adapter = stream.getAdapter();
            final StreamAdapter.Meta meta = adapter.getMeta();
            line.append(" stream=").append(stream.getData().get("stream"))
                    .append(" cq=").append(stream.getData().get("cq"))
                    .append(" pl=").append(meta.getPlayerName())
                    .append(" plv=").append(meta.getPlayerVersion())
                    .append(" sx=").append(meta.getScreenWidth()).append(" sy=").append(meta.getScreenHeight())
                    .append(" pos=").append(adapter.getPosition())
                    .append(" dur=").append(adapter.getDuration())
                    .append(" size=").append(adapter.getWidth()).append("x").append(adapter.getHeight())
                    .append(" cast=").append(adapter.isCasting());
        }
        RECORDED.add(line.toString());
        if (debug) {
            Log.d(TAG, line.toString());
        }
    }
}
