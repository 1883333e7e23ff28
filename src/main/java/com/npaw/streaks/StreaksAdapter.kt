/*
 * Connects a playback controller's listener callbacks to an analytics player adapter. The adapter
 * registers itself as a listener on the player's looper. It turns state changes, position
 * discontinuities, lifecycle events and errors into start, join, pause, resume, seek, buffer,
 * error and stop events. It also caches format, size and segment data, which the getter overrides
 * return before falling back to the base adapter. Player queries run synchronously on the player's
 * looper through TaskUtil.runSyncIn, and the fireStop override clears the cache through reset
 * after the stop is sent.
 */
package com.npaw.streaks

import com.google.android.exoplayer2.StreaksPlaybackException
import com.npaw.analytics.utils.Log.getAnalytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.StringUtil
import com.npaw.core.util.Timer
import com.npaw.core.util.thread.TaskUtil
import com.npaw.shared.extensions.Log
import jp.logiclogic.streaksplayer.enums.LifecycleEvent
import jp.logiclogic.streaksplayer.imaad.STRAdLoadException
import jp.logiclogic.streaksplayer.model.STRAd
import jp.logiclogic.streaksplayer.model.STRFormat
import jp.logiclogic.streaksplayer.model.STRMeta
import jp.logiclogic.streaksplayer.model.STRSource
import jp.logiclogic.streaksplayer.model.STRTrackGroupArray
import jp.logiclogic.streaksplayer.player.STRPlayBackController
import jp.logiclogic.streaksplayer.player.STRPlayerListener
import org.json.JSONObject

/**
 * Acts as both the analytics adapter and the player's listener. A null player is accepted, and
 * each player access uses a safe call, so queries then give null or the fallback value.
 */
class StreaksAdapter(player: STRPlayBackController?) :
    PlayerAdapter<STRPlayBackController>(player), STRPlayerListener {

    // region Variables
    private var startPlayhead: Double = 0.0
    /**
     * Last content position in seconds. It is returned unchanged while an ad plays, so the
     * playhead does not follow the ad's time.
     */
    private var lastPosition: Double = 0.0
    private var videoCodecs: String? = null
    private var audioCodecs: String? = null
    private var videoBitrate: Int? = null
    private var audioBitrate: Int? = null
    private var fps: Double? = null
    private var width: Int? = null
    private var height: Int? = null
    /**
     * URL of the most recently loaded resource, which getUrlToParse prefers over the base value.
     */
    private var latestSegmentURL: String? = null
    /**
     * When true, the next buffering state is not timed. It is cleared after every buffering state,
     * so it suppresses at most one.
     */
    private var skipAdBuffer = false
    /**
     * Delays buffer begin. It is null after unregisterListeners, so later buffering and ready
     * states do nothing to it.
     */
    private var bufferTimer: Timer? = null
    // endregion Variables

    init {
        registerListeners()
    }

    /**
     * The timer is created before the listener is added, so a state callback that arrives at once
     * still finds a timer to start.
     */
    override fun registerListeners() {
        super.registerListeners()
        bufferTimer = createBufferTimer()
        addListenersToPlayer()
    }

    override fun unregisterListeners() {
        // Stopping and dropping the timer first ends a stall still being timed, and stops later
        // buffering states from starting it while listeners are being removed.
        bufferTimer?.stop()
        bufferTimer = null
        removeListenersFromPlayer()
        super.unregisterListeners()
    }

    protected fun addListenersToPlayer() {
        // Adds the listener on the player's own looper and blocks until that is done.
        TaskUtil.runSyncIn(player?.myLooper) {
            player?.addPlayerListener(this)
        }
    }

    protected fun removeListenersFromPlayer() {
        TaskUtil.runSyncIn(player?.myLooper) {
            player?.removePlayerListener(this)
        }
    }

    /**
     * Gives false when there is no player or the block yields null.
     */
    fun isPlayerPlayingAd(): Boolean = TaskUtil.runSyncIn(player?.myLooper) {
        player?.isPlayingAd
    } ?: false

    override fun onCurrentMediaSet(currentSource: STRSource?) {
        //nothing
    }

    override fun onTracksChanged(tracks: STRTrackGroupArray?) {
        Log.getAnalytics().debug("onTracksChanged ${tracks?.length}")
        // True only for a non-null, empty group; null tracks do not stop the view.
        if (tracks?.length == 0) {
            fireStop()
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        var debugStr = "onPlaybackStateChanged: playWhenReady $playWhenReady - "
        // Numeric playback states are mapped to the names logged below. Any other value is only
        // logged.
        when (playbackState) {
            1 -> {
                debugStr += "STATE_IDLE"
                stateChangedIdle()
            }
            2 -> {
                debugStr += "STATE_BUFFERING"
                stateChangedBuffering()
            }
            3 -> {
                debugStr += "STATE_READY"
                stateChangedReady()
            }
            4 -> {
                debugStr += "STATE_ENDED"
                stateChangedEnded()
            }
        }
        Log.getAnalytics().debug(debugStr)
    }


    protected fun stateChangedBuffering() {
        // Buffering is ignored while an ad plays, when the skip flag is set, or when the ad
        // adapter reports a started ad. Otherwise the timer runs, and buffer begin is sent only if
        // no ready state stops the timer within 150 ms.
        if (!isPlayerPlayingAd() && !skipAdBuffer) {
            val flagsState = videoAdapter?.adAdapter?.getFlagsState()
            if (flagsState == null || !flagsState.isStarted) {
                bufferTimer?.start()
            }
        }
        skipAdBuffer = false
    }

    private fun startIfNoAdStarted() {
        if (!isPlayerPlayingAd()) {
            var isInPostRoll = false
            val flagsState = videoAdapter?.getFlagsState()

            // An open ad break is closed before content starts. If that break was a post-roll,
            // start is not fired. For example, with adPosition "post" this closes the break and
            // sends no start, while with "pre" it closes the break and then calls fireStart.
            if (flagsState?.isAdBreakStarted == true) {
                isInPostRoll = videoAdapter?.adPosition == "post"
                videoAdapter?.adAdapter?.fireAdBreakStop()
            }

            if (!isInPostRoll) {
                fireStart()
            }
        }
    }

    protected fun stateChangedEnded() {
        waitForPostRollAndFireStop()
    }

    private fun waitForPostRollAndFireStop() {
        // The player may still play a post-roll after the content ends, so the stop waits until no
        // ad plays; an open ad break is closed first. Without a post-roll it follows the first tick.
        lateinit var postRollTimer: Timer
        // lateinit lets the listener stop its own timer. The timer ticks every 500 ms, and each
        // tick taken while an ad plays returns early and waits for the next one.
        postRollTimer = Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(calledTimes: Long) {
                if (isPlayerPlayingAd()) return
                if (videoAdapter?.getFlagsState()?.isAdBreakStarted == true) {
                    videoAdapter?.adAdapter?.fireAdBreakStop()
                }
                fireStop()
                postRollTimer.stop()
            }
        }, 500L)
        postRollTimer.start()
    }

    protected fun stateChangedIdle() {
        // not do anything
    }

    protected fun stateChangedReady() {
        // Ready ends both a pending seek and buffering. fireBufferEnd also stops the timer, so a
        // stall shorter than 150 ms is never reported.
        fireSeekEnd()
        fireBufferEnd()
    }

    override fun onPositionDiscontinuity(reason: Int) {
        var debugStr = "onPositionDiscontinuity: "
        when (reason) {
            0 -> {
                debugStr += "AUTO_TRANSITION"
            }
            1 -> {
                debugStr += "SEEK"
                // Only the SEEK reason opens a seek, and the next ready state closes it.
                fireSeekBegin(false)
            }
            2 -> {
                debugStr += "SEEK_ADJUSTMENT"
            }
            3 -> {
                debugStr += "SKIP"
            }
            4 -> {
                debugStr += "REMOVE"
            }
            5 -> {
                debugStr += "INTERNAL"
            }
            else -> debugStr += "UNKNOWN_REASON"
        }
        Log.getAnalytics().debug(debugStr)
        // Every discontinuity, automatic transitions included, may start the view, and afterwards
        // the current playhead is recorded.
        startIfNoAdStarted()
        startPlayhead = getPlayhead()
    }

    override fun onPlayerError(error: StreaksPlaybackException?) {
        super<STRPlayerListener>.onPlayerError(error)
        Log.getAnalytics().debug("onPlayerError: $error")
        // Extras
        val classString = error?.cause?.javaClass?.name
        val message = error?.message

        // Metadata
        val errorMetadata = JSONObject()
        // The metadata uses the cause's class name, not that of the exception itself. org.json
        // drops a key whose value is null, and the trace is capped at 10000 characters.
        errorMetadata.put("error.class", classString)
        errorMetadata.put("error.message", error?.message)
        errorMetadata.put("error.cause", error?.cause)
        errorMetadata.put("error.trace", error?.stackTraceToString()?.take(10000))


        fireFatalError(classString, message, errorMetadata.toString())
    }

    override fun onReceiveLifecycleEvent(event: LifecycleEvent?) {
        Log.getAnalytics().debug("onReceiveLifecycleEvent = ${event?.name}")
        when(event) {
            LifecycleEvent.PAUSE -> {
                firePause()
            }
            // The start check runs before join and resume. The fireJoin override sends nothing
            // while an ad plays.
            LifecycleEvent.PLAY -> {
                startIfNoAdStarted()
                fireJoin()
                fireResume()
            }
            LifecycleEvent.BUFFER_EMPTY -> {
                startIfNoAdStarted()
            }
            LifecycleEvent.TERMINATE -> {
                // The player ending the session closes the view right away, without the post-roll
                // wait used for the ended state.
                fireStop()
            }
            else -> {
                // do nothing
            }
        }
    }

    override fun onVideoInputFormatChanged(format: STRFormat?) {
        // A null format sets these to null, so the getters fall back to the base adapter.
        videoBitrate = format?.bitrate
        fps = format?.frameRate?.toDouble()
        videoCodecs = format?.codecs
        Log.getAnalytics().debug("onVideoInputFormatChanged videoBitrate:$videoBitrate fps:$fps videoCodecs:$videoCodecs")
    }

    override fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        width = videoWidth
        height = videoHeight
    }

    override fun onLoadSucceed(url: String) {
        latestSegmentURL = url
    }

    override fun onAudioInputFormatChanged(format: STRFormat?) {
        audioBitrate = format?.bitrate

        audioCodecs = format?.codecs
        Log.getAnalytics().debug("onAudioInputFormatChanged audioBitrate:$audioBitrate audioCodecs:$audioCodecs language:${format?.language}")
    }

    override fun isLive(): Boolean? = TaskUtil.runSyncIn(player?.myLooper) {
        player?.isLive
    } ?: false

    override fun getPlayerName(): String? {
        return "Streaks"
    }

    override fun getPlayerVersion(): String? {
        return getPlayerName()
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

    override fun getVideoCodec(): String? {
        return videoCodecs ?: super.getVideoCodec()
    }

    override fun getAudioCodec(): String? {
        return audioCodecs ?: super.getAudioCodec()
    }

    override fun getBitrate(): Long? {
        // Audio is added only when video is known. For example, video 2000000 and audio 128000
        // give 2128000, while audio alone falls back to super.
        return if (videoBitrate != null) (videoBitrate!! + (audioBitrate ?: 0)).toLong() else super.getBitrate()
    }

    override fun getFramesPerSecond(): Double? {
        return fps ?: super.getFramesPerSecond()
    }

    override fun getUrlToParse(): String?  {
        return latestSegmentURL ?: super.getUrlToParse()
    }

    override fun getResource(): String? = TaskUtil.runSyncIn(player?.myLooper) {
        player?.currentSource?.videoUrl
    } ?: super.getResource()

    override fun getPlayhead(): Double {
        // Live streams report -1.0. Otherwise milliseconds are converted to seconds, so 12345 ms
        // gives 12.345.
        if (isLive() == true) return -1.0
        if (isPlayerPlayingAd()) {
            return lastPosition
        }
        TaskUtil.runSyncIn(player?.myLooper) {
            player?.let {
                lastPosition = it.currentMsPosition / 1000.0
            }
        }
        return lastPosition
    }

    override fun getRendition(): String? {
        val bitrate = videoBitrate
        val height = height
        val width = width
        // A rendition is built only when bitrate, height and width are all known; otherwise it is
        // null.
        return if (bitrate != null && height != null && width != null) {
            StringUtil.rendition(height, width, bitrate)
        } else null
    }

    override fun getDuration(): Double? = TaskUtil.runSyncIn(player?.myLooper) {
        // Milliseconds become seconds, so 90000 gives 90.0. Null or this particular value falls
        // back to the base duration.
        player?.msDuration
    }.let { if (it != null && it != -9223372036854775807L) it / 1000.0 else super.getDuration() }

    override fun fireJoin(params: MutableMap<String, String>?) {
        if (!isPlayerPlayingAd()) {
            super.fireJoin(params)
        }
    }

    override fun fireStop(params: MutableMap<String, String>?) {
        // The base stop runs first, so it still sees the cached values that reset then clears.
        super.fireStop(params)
        reset()
    }

    override fun onCSAILoadingChanged(isLoading: Boolean, adLoadState: Int) {
        // not needed
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // No needed
    }

    override fun onSeekProcessed() {
        // No needed
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // No needed
    }

    override fun onRenderedFirstFrame() {
        // No needed
    }

    override fun onAdError(error: STRAdLoadException?) {
        // No needed
    }

    override fun onFallBackExecuted(before: String?, after: String?) {
        // No needed
    }

    override fun onLoadFailed(url: String, error: Throwable) {
        // No needed
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun notifyAdStatus(timeMsecs: LongArray?, isDone: BooleanArray?, count: Int) {}

    override fun notifyLiveAdStatus(timeMsecs: Array<LongArray?>?) {}

    override fun onAdEvent(adEvent: STRAd?) {}

    override fun onAdModeChanged(fail: Boolean, adsMode: Int, error: Int) {}

    override fun onAdPlayerError(error: StreaksPlaybackException?) {}

    override fun onAdPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

    override fun onAdPositionDiscontinuity(reason: Int) {}

    override fun onAdPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}

    override fun onReachToLiveEdge(remainedLiveDuration: Long) {}

    override fun onDetectMetadata(metadata: STRMeta?) {}

    /**
     * One-shot: the first tick, 150 ms after start, reports buffer begin and then stops the timer.
     */
    private fun createBufferTimer(): Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(calledTimes: Long) {
                fireBufferBegin()
                bufferTimer?.stop()
            }
        }, 150L)
    }

    override fun fireBufferEnd(params: MutableMap<String, String>?) {
        bufferTimer?.stop()
        super.fireBufferEnd(params)
    }

    /**
     * The buffer timer is left untouched, so buffering detection keeps working for the next view.
     */
    private fun reset() {
        startPlayhead = 0.0
        lastPosition = 0.0
        videoCodecs = null
        audioCodecs = null
        videoBitrate = null
        audioBitrate = null
        fps = null
        width = null
        height = null
        latestSegmentURL = null
        skipAdBuffer = false
    }
}
