// Stand-in for the analytics SDK's thread utility that the adapters call.
package com.npaw.core.util.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask

object TaskUtil {
    /** Runs the block on the given looper and waits for its result; at once on a null or the current looper. */
    fun <T> runSyncIn(looper: Looper?, block: () -> T): T {
        if (looper == null || looper == Looper.myLooper()) return block()
        val task = FutureTask(block)
        Handler(looper).post(task)
        return task.get()
    }
}
