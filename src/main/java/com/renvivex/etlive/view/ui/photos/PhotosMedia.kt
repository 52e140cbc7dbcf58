package com.renvivex.etlive.view.ui.photos

/**
 * Host of the image addresses the photos adapter and hero name.
 */
private const val MEDIA_URL = "https://media.example"

/**
 * The address to load for one of those images: the system property "etlive.media.url", when set,
 * points the host at another server (this machine in tests and the start command).
 */
fun mediaUrl(url: String): String =
    System.getProperty("etlive.media.url")?.let { url.replaceFirst(MEDIA_URL, it) } ?: url
