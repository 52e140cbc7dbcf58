/*
 * Top-level factory handing out a BasicExoMetricsUpTo213 as a player binding.
 */
@file:JvmName("BasicExoMetricsUpTo213Kt")

package com.mux.stats.sdk.muxstats

fun basicExoEvents(): MuxPlayerAdapter.PlayerBinding = BasicExoMetricsUpTo213()
