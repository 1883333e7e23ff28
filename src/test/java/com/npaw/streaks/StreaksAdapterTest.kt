package com.npaw.streaks

import jp.logiclogic.streaksplayer.enums.LifecycleEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreaksAdapterTest {
    @Test
    fun viewLifecycle() {
        val host = Host()
        host.drive { onReceiveLifecycleEvent(LifecycleEvent.PLAY) }
        host.drive { onReceiveLifecycleEvent(LifecycleEvent.PAUSE) }
        host.drive { onReceiveLifecycleEvent(LifecycleEvent.PLAY) }
        host.drive { onReceiveLifecycleEvent(LifecycleEvent.TERMINATE) }
        assertEquals(listOf("start", "join", "pause", "resume", "stop"), host.names())
    }
}
