// Stand-in for the analytics SDK's logger accessors: the adapters reach the logger in both forms.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    val SharedLog.analytics: SharedLog get() = this

    @JvmName("analyticsLogger")
    fun SharedLog.getAnalytics(): SharedLog = this
}
