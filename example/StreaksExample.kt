/*
 * Drives the stub controller by hand on Robolectric's main looper. Before each callback it sets
 * the state the adapters read (source, duration, position, ad flag) and calls every listener, then
 * it idles the looper so delayed work runs and the ad clock moves. Format, size and segment arrive
 * before PLAY so the join can carry them, and the post-roll is announced and played only after the
 * ended state.
 */
package com.npaw.streaks

import android.os.Looper
import com.npaw.analytics.video.VideoAdapter
import jp.logiclogic.streaksplayer.enums.LifecycleEvent
import jp.logiclogic.streaksplayer.model.STRAd
import jp.logiclogic.streaksplayer.model.STRAd.STRAdEventType
import jp.logiclogic.streaksplayer.model.STRFormat
import jp.logiclogic.streaksplayer.model.STRSource
import jp.logiclogic.streaksplayer.player.STRPlayBackController
import jp.logiclogic.streaksplayer.player.STRPlayerListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part, as the app that embeds the adapters plays it: one playback with a pre-roll, the
 * content and a post-roll, driven through the player's listeners; it prints each event that the
 * analytics host recorded. Run with `mvn -B -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class StreaksExample {
    @Test
    fun playback() {
        val player = STRPlayBackController()
        val video = VideoAdapter(StreaksAdapter(player), StreaksAdAdapter(player))
        val looper = shadowOf(Looper.getMainLooper())
        // Loops over a copy of the listener list, so a callback that adds or removes a listener
        // cannot throw ConcurrentModificationException mid-loop.
        fun each(callback: STRPlayerListener.() -> Unit) = player.listeners.toList().forEach(callback)
        fun playAd() {
            player.isPlayingAd = true
            // Sends all six ad event types in declaration order, STARTED to COMPLETED, idling 3 s
            // after each, so one ad spans 18 s of looper time.
            for (type in STRAdEventType.values()) {
                each { onAdEvent(STRAd(type, "Spring sale", "ad-1", 15.0, true)) }
                looper.idleFor(Duration.ofSeconds(3))
            }
            player.isPlayingAd = false
        }

        player.currentSource = STRSource("https://example.test/video.m3u8")
        player.msDuration = 600000
        each { notifyAdStatus(longArrayOf(0, -1), booleanArrayOf(false, false), 2) }
        playAd()
        each {
            onVideoInputFormatChanged(STRFormat(2000000, 25f, "avc1.640028"))
            onAudioInputFormatChanged(STRFormat(128000, codecs = "mp4a.40.2"))
            onVideoSizeChanged(1920, 1080, 0, 1f)
            onLoadSucceed("https://example.test/segment1.ts")
            onReceiveLifecycleEvent(LifecycleEvent.PLAY)
        }
        player.currentMsPosition = 120000
        each { onPlayerStateChanged(true, 2) }
        looper.idleFor(Duration.ofMillis(400))
        each { onPlayerStateChanged(true, 3) }
        each { onPositionDiscontinuity(1) }
        player.currentMsPosition = 300000
        each { onPlayerStateChanged(true, 3) }
        each { onReceiveLifecycleEvent(LifecycleEvent.PAUSE) }
        each { onReceiveLifecycleEvent(LifecycleEvent.PLAY) }
        player.currentMsPosition = 596000
        each { notifyAdStatus(longArrayOf(-1), booleanArrayOf(false), 1) }
        each { onPlayerStateChanged(true, 4) }
        playAd()
        // The tests see the content stop only after the post-roll ends and the looper idles; 1 s
        // is more than the 600 ms after which they see it.
        looper.idleFor(Duration.ofSeconds(1))
        video.events.forEach { println("${it.name} ${it.values}") }
    }
}
