// Stand-in for the player SDK's controller, a device here: it keeps its listeners and the state
// that the adapters read. Whoever drives it (the example, the tests) sets that state and calls the
// listeners, as the player would.
package jp.logiclogic.streaksplayer.player

import android.os.Looper
import jp.logiclogic.streaksplayer.model.STRSource

class STRPlayBackController {
    val myLooper: Looper? = Looper.myLooper()
    val listeners = mutableListOf<STRPlayerListener>()
    var isPlayingAd = false
    var isLive = false
    var currentSource: STRSource? = null
    var currentMsPosition = 0L
    var msDuration = -9223372036854775807L

    fun addPlayerListener(listener: STRPlayerListener) {
        listeners += listener
    }

    fun removePlayerListener(listener: STRPlayerListener) {
        listeners -= listener
    }
}
