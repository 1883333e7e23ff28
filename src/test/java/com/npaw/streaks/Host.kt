/*
 * Builds the fixture each test uses: one stub controller, a content adapter and an ad adapter on
 * it, and one VideoAdapter that joins both and records events. Helpers call the listeners
 * directly, read the recorded events and advance the main looper's clock so delayed work runs.
 */
package com.npaw.streaks

import android.os.Looper
import com.npaw.analytics.video.VideoAdapter
import jp.logiclogic.streaksplayer.enums.LifecycleEvent
import jp.logiclogic.streaksplayer.model.STRAd
import jp.logiclogic.streaksplayer.player.STRPlayBackController
import jp.logiclogic.streaksplayer.player.STRPlayerListener
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The adapters joined to the player and the analytics host as the embedding app joins them. */
class Host {
    val player = STRPlayBackController()
    val content = StreaksAdapter(player)
    val ads = StreaksAdAdapter(player)
    val video = VideoAdapter(content, ads)

    /** Calls every registered listener, as the player does. */
    fun drive(callback: STRPlayerListener.() -> Unit) = player.listeners.toList().forEach(callback)

    fun lifecycle(event: LifecycleEvent) = drive { onReceiveLifecycleEvent(event) }

    fun state(playbackState: Int) = drive { onPlayerStateChanged(true, playbackState) }

    fun adEvent(type: STRAd.STRAdEventType, title: String? = null, adId: String? = null) =
        drive { onAdEvent(STRAd(type, title, adId, 15.0, true)) }

    fun names() = video.events.map { it.name }

    /**
     * Gives the values of the latest event with that name, and throws NoSuchElementException when
     * none was recorded.
     */
    fun event(name: String) = video.events.last { it.name == name }.values

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
