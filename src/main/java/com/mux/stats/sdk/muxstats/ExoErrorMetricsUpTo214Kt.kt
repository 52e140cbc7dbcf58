/*
 * Top-level factory returning an ExoErrorMetricsByListenerUpTo213 as the error-metrics player
 * binding.
 */
@file:JvmName("ExoErrorMetricsUpTo214Kt")

package com.mux.stats.sdk.muxstats

fun playerErrorMetrics(): MuxPlayerAdapter.PlayerBinding = ExoErrorMetricsByListenerUpTo213()
