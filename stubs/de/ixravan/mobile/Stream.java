/*
 * Stand-in for the Kantar SpringStreams SDK (de.ixravan.mobile, not served by any registry): one
 * measured stream, from SpringStreams.track until stop.
 */
package de.ixravan.mobile;

import java.util.Map;

public class Stream {

    private final SpringStreams sensor;
    private final StreamAdapter adapter;
    private final Map<String, Object> data;
    private boolean stopped;

    Stream(final SpringStreams sensor, final StreamAdapter adapter, final Map<String, Object> data) {
        this.sensor = sensor;
        this.adapter = adapter;
        this.data = data;
    }

    StreamAdapter getAdapter() {
        return adapter;
    }

    Map<String, Object> getData() {
        return data;
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            sensor.stopped(this);
        }
    }
}
