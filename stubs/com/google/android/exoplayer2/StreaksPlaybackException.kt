// Stand-in for the player SDK's playback error.
package com.google.android.exoplayer2

class StreaksPlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)
