package com.galsavio.android.uvp.player.core.dao;

/**
 * Video Player common interface
 *
 */
public interface VideoPlayerInterface {

}
