// Stand-in for the player SDK's model classes: just the fields that the adapters read.
package jp.logiclogic.streaksplayer.model

class STRAd(
    val eventType: STRAdEventType,
    val title: String? = null,
    val adId: String? = null,
    val duration: Double? = null,
    val isSkippable: Boolean? = null,
    val adPodInfo: STRAdPodInfo? = null,
) {
    enum class STRAdEventType { STARTED, AD_PROGRESS, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED }
}

class STRAdPodInfo

class STRFormat(val bitrate: Int? = null, val frameRate: Float? = null, val codecs: String? = null, val language: String? = null)

class STRMeta

class STRSource(val videoUrl: String?)

class STRTrackGroupArray(val length: Int)
