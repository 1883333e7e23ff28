// Stand-in for the analytics SDK's core utilities that the adapters call.
package com.npaw.core.util

import android.os.Handler
import android.os.Looper

/** Calls its listener every interval on the looper of the thread that started it, until stopped. */
class Timer(private val listener: TimerEventListener, private val interval: Long) {
    interface TimerEventListener {
        fun onTimerEvent(calledTimes: Long)
    }

    private var handler: Handler? = null
    private var calledTimes = 0L
    private val tick = object : Runnable {
        override fun run() {
            handler?.postDelayed(this, interval)
            listener.onTimerEvent(++calledTimes)
        }
    }

    fun start() {
        if (handler != null) return
        calledTimes = 0
        handler = Handler(Looper.myLooper()!!).apply { postDelayed(tick, interval) }
    }

    fun stop() {
        handler?.removeCallbacks(tick)
        handler = null
    }
}

object StringUtil {
    fun rendition(height: Int, width: Int, bitrate: Int) = "${width}x${height}@${bitrate}bps"
}
