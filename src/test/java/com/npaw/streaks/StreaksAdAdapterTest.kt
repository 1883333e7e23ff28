/*
 * Checks the ad adapter through a Host, which JUnit builds anew for each test method, so no events
 * carry over between tests. Each test drives ad callbacks and controller state, then compares the
 * recorded names or one event's values.
 */
package com.npaw.streaks

import com.google.android.exoplayer2.StreaksPlaybackException
import com.npaw.analytics.video.ads.AdAdapter.AdPosition
import jp.logiclogic.streaksplayer.enums.LifecycleEvent.PLAY
import jp.logiclogic.streaksplayer.imaad.STRAdLoadException
import jp.logiclogic.streaksplayer.model.STRAd
import jp.logiclogic.streaksplayer.model.STRAd.STRAdEventType.AD_PROGRESS
import jp.logiclogic.streaksplayer.model.STRAd.STRAdEventType.COMPLETED
import jp.logiclogic.streaksplayer.model.STRAd.STRAdEventType.FIRST_QUARTILE
import jp.logiclogic.streaksplayer.model.STRAd.STRAdEventType.MIDPOINT
import jp.logiclogic.streaksplayer.model.STRAd.STRAdEventType.STARTED
import jp.logiclogic.streaksplayer.model.STRAd.STRAdEventType.THIRD_QUARTILE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreaksAdAdapterTest {
    private val host = Host()

    /**
     * Announces one break at 0 ms, not yet played, with count as the number of breaks, which the
     * tests read back as expectedBreaks.
     */
    private fun notifyAdStatus(count: Int) = host.drive { notifyAdStatus(longArrayOf(0), booleanArrayOf(false), count) }

    private fun positionOfNextAd(): Any? {
        host.adEvent(STARTED)
        val position = host.event("adStart")["position"]
        host.adEvent(COMPLETED)
        return position
    }

    @Test
    fun adLifecycle() {
        notifyAdStatus(2)
        // A null ad records nothing; the list starts with the break opened by STARTED.
        host.drive { onAdEvent(null) }
        // Two AD_PROGRESS events give a single adJoin, and the three quartile types give quartiles
        // 1, 2 and 3.
        for (type in listOf(STARTED, AD_PROGRESS, AD_PROGRESS, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED)) host.adEvent(type)
        assertEquals(
            listOf("adBreakStart", "adStart", "adJoin", "adQuartile", "adQuartile", "adQuartile", "adStop"),
            host.names(),
        )
        assertEquals(listOf(1, 2, 3), host.video.events.mapNotNull { it.values["quartile"] })
        // Once the only ad completes, the count reads 0, and a later announcement of 3 sets it
        // again.
        assertEquals(0, host.ads.expectedBreaks)
        notifyAdStatus(3)
        assertEquals(3, host.ads.expectedBreaks)
    }

    @Test
    fun adBufferingAndEnd() {
        host.adEvent(STARTED)
        host.adEvent(AD_PROGRESS)
        for (state in listOf(2, 3, 4)) host.state(state)
        assertEquals(listOf("adBreakStart", "adStart", "adJoin"), host.names())
        host.player.isPlayingAd = true
        // With the ad flag off, states 2, 3 and 4 added nothing; with it on, they become
        // adBufferBegin, adBufferEnd and adStop, with no idling needed.
        for (state in listOf(2, 3, 4)) host.state(state)
        assertEquals(listOf("adBufferBegin", "adBufferEnd", "adStop"), host.names().drop(3))
    }

    @Test
    fun adErrors() {
        host.adEvent(STARTED)
        // An ad player failure is not fatal: no adStop follows, and the code is the cause's class.
        host.drive { onAdPlayerError(StreaksPlaybackException("x".repeat(20000), IllegalStateException())) }
        val error = host.event("adError")
        assertEquals("java.lang.IllegalStateException", error["code"])
        assertEquals(10000, JSONObject(error["metadata"] as String).getString("error.trace").length)
        assertEquals("adError", host.names().last())

        // A load error is fatal and also stops the ad; with a null cause, the code is null.
        host.drive { onAdError(STRAdLoadException("load", RuntimeException())) }
        assertEquals("java.lang.RuntimeException", host.event("adFatalError")["code"])
        val metadata = JSONObject(host.event("adFatalError")["metadata"] as String)
        assertEquals("java.lang.RuntimeException", metadata["error.code"])
        assertEquals("load", metadata["error.message"])
        assertEquals("adStop", host.names().last())
        host.drive { onAdError(STRAdLoadException("load", null)) }
        assertNull(host.event("adFatalError")["code"])
    }

    @Test
    fun adMetadata() {
        notifyAdStatus(2)
        host.drive { onAdEvent(STRAd(STARTED, "Spring sale", "ad-1", 30.0, true)) }
        host.idle(2500)
        // The 2500 ms idled since STARTED shows as playhead 2.5. This event lacks a title and id,
        // yet adJoin keeps those from STARTED, while skippable comes from this event.
        host.drive { onAdEvent(STRAd(AD_PROGRESS, duration = 30.0, isSkippable = false)) }
        assertEquals(
            mapOf(
                "position" to AdPosition.PRE, "title" to "Spring sale", "resource" to "ad-1", "duration" to 30.0,
                "playhead" to 2.5, "skippable" to false, "expectedBreaks" to 2, "playerName" to "Streaks",
                "playerVersion" to "Streaks", "adapterVersion" to "7.3.9",
            ),
            host.event("adJoin"),
        )
        // The ad is still running, so announcing 5 breaks leaves the count at 2.
        notifyAdStatus(5)
        assertEquals(2, host.ads.expectedBreaks)
    }

    @Test
    fun adPositions() {
        host.player.msDuration = 600000
        notifyAdStatus(1)
        assertEquals(AdPosition.PRE, positionOfNextAd())
        host.lifecycle(PLAY)
        host.player.currentMsPosition = 300000
        notifyAdStatus(1)
        assertEquals(AdPosition.MID, positionOfNextAd())
        // At 595 s of 600 s with two breaks announced, the next ad is still MID.
        host.player.currentMsPosition = 595000
        notifyAdStatus(2)
        assertEquals(AdPosition.MID, positionOfNextAd())
        notifyAdStatus(1)
        // The controller now reports the ad's own 10 s position, yet POST is expected after one
        // break was announced near the content's end.
        host.player.isPlayingAd = true
        host.player.currentMsPosition = 10000
        notifyAdStatus(1)
        assertEquals(AdPosition.POST, positionOfNextAd())
    }
}
