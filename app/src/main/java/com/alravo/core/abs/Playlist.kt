package com.alravo.core.abs

/** A live playlist as a peer shared it. */
class Playlist(val url: String, val data: String, val seq: Long)
