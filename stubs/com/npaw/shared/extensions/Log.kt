// Stand-in for the analytics SDK's logger: debug writes through android.util.Log.
package com.npaw.shared.extensions

object Log {
    @JvmStatic
    fun debug(message: String) {
        android.util.Log.d("Analytics", message)
    }
}
