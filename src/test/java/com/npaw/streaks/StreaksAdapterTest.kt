/*
 * Checks the content adapter through a Host. Each test sets controller state, calls the listeners
 * and idles the main looper, then compares the recorded names or one event's values. Some results
 * appear only once the looper clock moves on, and several tests check how the content view behaves
 * beside an ad.
 */
package com.npaw.streaks

import com.google.android.exoplayer2.StreaksPlaybackException
import jp.logiclogic.streaksplayer.enums.LifecycleEvent.BUFFER_EMPTY
import jp.logiclogic.streaksplayer.enums.LifecycleEvent.PAUSE
import jp.logiclogic.streaksplayer.enums.LifecycleEvent.PLAY
import jp.logiclogic.streaksplayer.enums.LifecycleEvent.TERMINATE
import jp.logiclogic.streaksplayer.model.STRAd.STRAdEventType.COMPLETED
import jp.logiclogic.streaksplayer.model.STRAd.STRAdEventType.STARTED
import jp.logiclogic.streaksplayer.model.STRFormat
import jp.logiclogic.streaksplayer.model.STRSource
import jp.logiclogic.streaksplayer.model.STRTrackGroupArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreaksAdapterTest {
    private val host = Host()

    @Test
    fun viewLifecycle() {
        host.lifecycle(PLAY)
        host.lifecycle(PAUSE)
        host.lifecycle(PLAY)
        host.lifecycle(TERMINATE)
        // BUFFER_EMPTY after the stop opens a new view with start but no join.
        host.lifecycle(BUFFER_EMPTY)
        assertEquals(listOf("start", "join", "pause", "resume", "stop", "start"), host.names())
    }

    @Test
    fun trackListsEndAndUnregister() {
        host.lifecycle(PLAY)
        // A null track list is ignored; an empty group of length 0 ends the view with stop.
        host.drive { onTracksChanged(null) }
        assertEquals(listOf("start", "join"), host.names())
        host.drive { onTracksChanged(STRTrackGroupArray(0)) }
        assertEquals("stop", host.names().last())
        host.lifecycle(PLAY)
        host.state(2)
        // After unregistering, nothing more is recorded: neither a buffer event for the stall
        // begun before it nor a view for the later PLAY.
        host.content.unregisterListeners()
        host.idle(200)
        host.lifecycle(PLAY)
        assertEquals(listOf("start", "join", "stop", "start", "join"), host.names())
    }

    @Test
    fun endedStopsAfterAnyPostRoll() {
        host.lifecycle(PLAY)
        // Ended does not stop at once; the stop appears within 600 ms of looper time.
        host.state(4)
        assertEquals(2, host.video.events.size)
        host.idle(600)
        assertEquals("stop", host.names().last())

        host.lifecycle(PLAY)
        host.state(4)
        host.player.isPlayingAd = true
        host.adEvent(STARTED)
        // A post-roll begun after ended holds the stop back through 2 s, until the ad completes
        // and the flag is cleared.
        host.idle(2000)
        assertEquals("adStart", host.names().last())
        host.adEvent(COMPLETED)
        host.player.isPlayingAd = false
        host.idle(600)
        assertEquals(listOf("adStop", "adBreakStop", "stop"), host.names().takeLast(3))
    }

    @Test
    fun stopClearsTheViewState() {
        host.drive { onVideoInputFormatChanged(STRFormat(2000000, 25f, "avc1")) }
        host.player.currentMsPosition = 90250
        host.lifecycle(PLAY)
        host.lifecycle(TERMINATE)
        host.player.isPlayingAd = true
        // The stop also clears the content playhead kept during ads, so it reads 0.0, not the
        // 90.25 s from before.
        assertEquals(0.0, host.content.playhead, 0.0)
        host.player.isPlayingAd = false
        host.lifecycle(PLAY)
        // Nor does the next start carry the codec or bitrate reported before the first view.
        assertEquals(listOf(null, null), host.event("start").let { listOf(it["videoCodec"], it["bitrate"]) })
    }

    @Test
    fun bufferingAndSeeking() {
        host.drive { onPositionDiscontinuity(0) }
        host.lifecycle(PLAY)
        host.state(2)
        host.idle(100)
        host.state(3)
        host.idle(1000)
        host.state(2)
        host.idle(1000)
        host.state(3)
        // Reasons 0, 2, 3, 4 and 5 start no seek; only reason 1 does, and the next ready state
        // ends it. Of the two stalls, 100 ms and 1000 ms, a single buffer pair is recorded.
        for (reason in listOf(0, 2, 3, 4, 5)) host.drive { onPositionDiscontinuity(reason) }
        host.drive { onPositionDiscontinuity(1) }
        host.state(3)
        assertEquals(listOf("start", "join", "bufferBegin", "bufferEnd", "seekBegin", "seekEnd"), host.names())
    }

    @Test
    fun noBufferDuringAnAd() {
        host.lifecycle(PLAY)
        host.player.isPlayingAd = true
        host.state(2)
        host.idle(200)
        host.player.isPlayingAd = false
        host.adEvent(STARTED)
        // No content buffer event appears, neither for a stall while the controller plays an ad
        // nor for one after an ad has started.
        host.state(2)
        host.idle(200)
        assertEquals(listOf("start", "join", "adBreakStart", "adStart"), host.names())
    }

    @Test
    fun playerErrorIsFatal() {
        host.lifecycle(PLAY)
        host.drive { onPlayerError(StreaksPlaybackException("x".repeat(20000), IllegalStateException("cause"))) }
        val error = host.event("fatalError")
        assertEquals("java.lang.IllegalStateException", error["code"])
        val metadata = JSONObject(error["metadata"] as String)
        assertEquals("java.lang.IllegalStateException", metadata["error.class"])
        // The message stays whole at 20000 characters while the trace is cut to 10000; the cause
        // is given as its toString.
        assertEquals("x".repeat(20000), metadata["error.message"])
        assertEquals("java.lang.IllegalStateException: cause", metadata["error.cause"])
        assertEquals(10000, metadata.getString("error.trace").length)
        assertEquals("stop", host.names().last())
    }

    @Test
    fun contentMetrics() {
        host.player.currentSource = STRSource("https://cdn.test/master.m3u8")
        host.player.currentMsPosition = 90250
        host.player.msDuration = 125500
        host.drive {
            onVideoInputFormatChanged(STRFormat(2000000, 25f, "avc1"))
            onAudioInputFormatChanged(STRFormat(128000, codecs = "mp4a"))
            onVideoSizeChanged(1920, 1080, 0, 1f)
            onLoadSucceed("https://cdn.test/seg1.ts")
        }
        host.lifecycle(PLAY)
        // Traced: 90250 ms gives 90.25 s and 125500 ms gives 125.5 s. Bitrate is video plus audio,
        // 2000000 + 128000 = 2128000. Rendition is width x height @ video bitrate, and urlToParse
        // is the last loaded segment, not the source.
        assertEquals(
            mapOf(
                "playhead" to 90.25, "duration" to 125.5, "bitrate" to 2128000L, "rendition" to "1920x1080@2000000bps",
                "resource" to "https://cdn.test/master.m3u8", "urlToParse" to "https://cdn.test/seg1.ts", "live" to false,
                "videoCodec" to "avc1", "audioCodec" to "mp4a", "fps" to 25.0, "playerName" to "Streaks",
                "playerVersion" to "Streaks", "adapterVersion" to "7.3.9",
            ),
            host.event("join"),
        )
    }

    @Test
    fun metricRules() {
        val content = host.content
        host.player.currentMsPosition = 5000
        // Duration is null while the controller's duration keeps its initial value; the playhead
        // is the position in seconds.
        assertNull(content.duration)
        assertEquals(5.0, content.playhead, 0.0)
        host.player.isPlayingAd = true
        host.player.currentMsPosition = 9000
        assertEquals(5.0, content.playhead, 0.0)
        host.player.isLive = true
        // During an ad, the playhead keeps the last content value, 5.0, not the 9 s position; a
        // live stream reads -1.0.
        assertEquals(-1.0, content.playhead, 0.0)

        host.drive { onAudioInputFormatChanged(STRFormat(128000)) }
        assertNull(content.bitrate)
        host.drive { onVideoInputFormatChanged(STRFormat(2000000)) }
        host.drive { onAudioInputFormatChanged(null) }
        // Audio alone gives no bitrate; video alone gives its own, and a null audio format adds
        // nothing.
        assertEquals(2000000L, content.bitrate)
        assertNull(content.rendition)
        host.drive { onVideoSizeChanged(1280, 720, 0, 1f) }
        assertEquals("1280x720@2000000bps", content.rendition)
    }

    @Test
    fun contentBesideAds() {
        host.adEvent(STARTED)
        host.adEvent(COMPLETED)
        host.lifecycle(PLAY)
        // An ad break before PLAY opens and closes on its own, ahead of the content's start and
        // join.
        assertEquals(listOf("adBreakStart", "adStart", "adStop", "adBreakStop", "start", "join"), host.names())
    }

    @Test
    fun contentBesideAdRules() {
        host.drive { onPositionDiscontinuity(0) }
        host.player.isPlayingAd = true
        host.lifecycle(PLAY)
        // PLAY while an ad plays records start but holds join back; the reason 0 discontinuity
        // before it records nothing.
        assertEquals(listOf("start"), host.names())
        host.player.isPlayingAd = false

        host.player.msDuration = 600000
        host.player.currentMsPosition = 595000
        host.drive { notifyAdStatus(longArrayOf(-1), booleanArrayOf(false), 1) }
        host.player.isPlayingAd = true
        host.adEvent(STARTED)
        host.adEvent(COMPLETED)
        host.lifecycle(TERMINATE)
        host.player.isPlayingAd = false
        host.lifecycle(PLAY)
        // After a post-roll at 595 s of 600 s with a TERMINATE during it, the later PLAY leaves
        // adBreakStop last, with no new view after it.
        assertEquals("adBreakStop", host.names().last())
    }
}
