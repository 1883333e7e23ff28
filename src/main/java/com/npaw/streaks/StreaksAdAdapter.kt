/*
 * Reports ad playback from a player to an analytics ad adapter. The adapter subscribes itself as
 * the player's listener when it is built, and player callbacks become fire calls on the base
 * adapter: ad events drive start, join, quartiles and stop, playback states drive buffering and
 * stop, and errors become error or fatal-error reports with JSON metadata. Data from the latest ad
 * event is cached in fields that the getters return. Break counts and the content position,
 * captured by notifyAdStatus while no ad plays, decide whether an ad is reported as a post-roll,
 * and every stop clears the break counters.
 */
package com.npaw.streaks

import com.google.android.exoplayer2.StreaksPlaybackException
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.core.util.thread.TaskUtil
import com.npaw.shared.extensions.Log
import jp.logiclogic.streaksplayer.enums.LifecycleEvent
import jp.logiclogic.streaksplayer.imaad.STRAdLoadException
import jp.logiclogic.streaksplayer.model.STRAd
import jp.logiclogic.streaksplayer.model.STRAdPodInfo
import jp.logiclogic.streaksplayer.model.STRFormat
import jp.logiclogic.streaksplayer.model.STRMeta
import jp.logiclogic.streaksplayer.model.STRSource
import jp.logiclogic.streaksplayer.model.STRTrackGroupArray
import jp.logiclogic.streaksplayer.player.STRPlayBackController
import jp.logiclogic.streaksplayer.player.STRPlayerListener
import org.json.JSONObject

open class StreaksAdAdapter(player: STRPlayBackController?) : AdAdapter<STRPlayBackController>(player),
    STRPlayerListener {

    /**
     * These are seeded through super from the base getters, so until the first ad event the
     * overrides below return what the base would.
     */
    private var lastReportedAdId: String? = super.getResource()
    private var lastReportedAdTitle: String? = super.getTitle()
    private var currentAd: STRAdPodInfo? = null
    private var lastReportedAdDuration: Double? = super.getDuration()
    private var lastReportedIsAdSkippable: Boolean? = super.getIsAdSkippable()
    /**
     * Zero means unknown: notifyAdStatus adopts the player's count only while this is zero, and
     * reset puts it back to zero.
     */
    private var breaksExpected: Int = 0
    /**
     * This is a zero-based index of the current break, read by lastBreak and set back to zero by
     * reset.
     */
    private var currentBreakIndex: Int = 0
    /**
     * These content values are in seconds and are written only by notifyAdStatus while no ad is
     * playing, so during an ad they hold the content position from before the break.
     */
    private var contentDuration: Double = 0.0
    private var contentPlayhead: Double = 0.0

    init {
        // Subscribing at construction means the adapter receives player callbacks as soon as it
        // exists, without a separate call.
        registerListeners()
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////////////////////////////////

    override fun registerListeners() {
        // The base listeners are registered first and the player listener second;
        // unregisterListeners undoes them in the reverse order.
        super.registerListeners()
        addListenersToPlayer()
    }

    override fun unregisterListeners() {
        removeListenersFromPlayer()
        super.unregisterListeners()
    }

    protected open fun addListenersToPlayer() {
        // This is wrapped in TaskUtil.runSyncIn with the player's looper, the same way every
        // player access in this class is made.
        TaskUtil.runSyncIn(player?.myLooper) {
            player?.addPlayerListener(this@StreaksAdAdapter)
        }
    }

    protected open fun removeListenersFromPlayer() {
        TaskUtil.runSyncIn(player?.myLooper) {
            player?.removePlayerListener(this@StreaksAdAdapter)
        }
    }

    override fun onPlayerStateChanged(
        playWhenReady: Boolean,
        playbackState: Int
    ) {
        var debugStr = "AdsAdapter: onPlaybackStateChanged: playWhenReady $playWhenReady - "
        // This callback also fires for content. Unless the player reports an ad is playing, the
        // method returns early without logging; a null player or null result fails the != true
        // check too.
        if (TaskUtil.runSyncIn(player?.myLooper) {
                player?.isPlayingAd
            } != true) return

        // Playback states: 1 idle, 2 buffering, 3 ready, 4 ended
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
        // For a state outside 1 to 4, only the prefix is logged and nothing is fired.
        Log.analytics.debug(debugStr)
    }

    protected open fun stateChangedBuffering() {
        // The buffering state opens a buffer that the next ready state closes through
        // stateChangedReady.
        fireBufferBegin()
    }

    protected open fun stateChangedEnded() {
        // The fireStop override also resets the break counters, so an ended ad clears them.
        fireStop()
    }

    protected open fun stateChangedIdle() {
    }

    protected open fun stateChangedReady() {
        fireBufferEnd()
    }

    override fun onCurrentMediaSet(mediaSource: STRSource?) {
    }

    override fun onReceiveLifecycleEvent(event: LifecycleEvent?) {
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Getters
    ///////////////////////////////////////////////////////////////////////////////////////////

    override fun getDuration(): Double? {
        // This falls back to the base value when no ad event has supplied a duration.
        return lastReportedAdDuration ?: super.getDuration()
    }

    override fun getPlayhead(): Double {
        // The viewability chrono's delta is in milliseconds and is converted to seconds. For
        // example, 2500 gives 2.5, while zero or a negative delta gives 0.0.
        return (adChronos.adViewability.getDeltaTime(false) / 1000.0).takeIf { it > 0 } ?: 0.0
    }

    override fun getPlayerVersion(): String? {
        return getPlayerName()
    }

    override fun getPlayerName(): String {
        return "Streaks"
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

    override fun getTitle(): String? {
        return lastReportedAdTitle
    }

    override fun getResource(): String? {
        return lastReportedAdId
    }

    override fun getIsAdSkippable(): Boolean? {
        return lastReportedIsAdSkippable
    }

    override fun getExpectedBreaks(): Int? {
        // This returns 0, not null, until notifyAdStatus has supplied a count.
        return breaksExpected
    }

    override fun getPosition(): AdPosition {
        return when {
            // Post-roll needs both conditions. For example, duration 600, playhead 595,
            // breaksExpected 1 and index 0 give POST; otherwise the base decides.
            contentFinishing() && lastBreak() -> AdPosition.POST
            else -> super.getPosition()
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Support
    ///////////////////////////////////////////////////////////////////////////////////////////

    override fun fireStart(params: Map<String, String>?) {
        super.fireStart(params)
    }

    override fun fireStop(params: Map<String, String>?) {
        super.fireStop(params)
        // The reset comes after the base stop, so the next ad pod starts with an unknown break
        // count.
        reset()
    }

    override fun notifyAdStatus(breaks: LongArray?, breaked: BooleanArray?, expectedBreaks: Int) {
        // Only an explicit false from the player updates the content values. A null result, as
        // with no player, leaves them untouched.
        val isPlayingAd: Boolean? = TaskUtil.runSyncIn(player?.myLooper) {
            player?.isPlayingAd
        }

        if (isPlayingAd == false) {
            // The content's own values, read from the player: milliseconds become seconds, and the
            // player's unknown duration counts as none.
            TaskUtil.runSyncIn(player?.myLooper) {
                player?.let {
                    contentPlayhead = it.currentMsPosition / 1000.0
                    contentDuration = it.msDuration.takeIf { ms -> ms != -9223372036854775807L }?.div(1000.0) ?: 0.0
                }
            }
        }

        // The first non-zero count sticks until reset, so later notifications with a different
        // count are ignored.
        breaksExpected = if (breaksExpected != 0) {
            breaksExpected
        } else {
            expectedBreaks
        }

    }

    /**
     * This is false while the duration is unknown (0.0). With a 120 s duration, content counts as
     * finishing from playhead 110 s.
     */
    private fun contentFinishing() = contentDuration != 0.0 && contentPlayhead >= contentDuration - 10

    /**
     * The index is zero-based, so with 3 expected breaks only index 2 counts as last.
     */
    private fun lastBreak() = currentBreakIndex + 1 == breaksExpected

    private fun reset() {
        breaksExpected = 0
        currentBreakIndex = 0
    }

    // NOPL STRPlayerListener
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
    }

    override fun onAdPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
    }

    override fun onLoadFailed(url: String, e: Throwable) {
    }

    override fun onFallBackExecuted(before: String?, after: String?) {
    }

    override fun onLoadingChanged(
        isLoading: Boolean
    ) {

    }

    override fun onSeekProcessed() {

    }

    override fun onAdModeChanged(isEnabled: Boolean, mode: Int, reason: Int) {

    }

    override fun notifyLiveAdStatus(info: Array<LongArray>?) {

    }

    override fun onReachToLiveEdge(targetMs: Long) {

    }


    override fun onAdPlayerStateChanged(
        playWhenReady: Boolean,
        playbackState: Int
    ) {
        // Ad player states are only logged here; buffering and stop reporting comes from
        // onPlayerStateChanged.
        Log.analytics.debug("onAdPlayerStateChanged: var1:${playWhenReady} var2:${playbackState}")
    }

    override fun onAdError(error: STRAdLoadException?) {
        super.onAdError(error)
        Log.analytics.debug("onAdError: ${error}")
        val message = error?.message
        val metadata = JSONObject()
        // The error.code key holds the cause's class name, the same value passed as the first
        // argument to fireFatalError.
        metadata.put("error.code", error?.cause?.javaClass?.name)
        metadata.put("error.message", error?.message)
        metadata.put("error.cause", error?.cause)
        // The stack trace is cut to its first 10000 characters to bound the size of the metadata
        // string.
        metadata.put("error.trace", error?.stackTraceToString()?.take(10000))
        // Ad load failures are reported as fatal, while ad player errors below go through
        // fireError with the same metadata keys except error.class.
        fireFatalError(error?.cause?.javaClass?.name, message, metadata.toString())
    }

    override fun onAdPlayerError(error: StreaksPlaybackException?) {
        super.onAdPlayerError(error)
        Log.analytics.debug("onAdPlayerError: ${error}")
        val classString = error?.cause?.javaClass?.name
        val message = error?.message
        val metadata = JSONObject()
        metadata.put("error.class", classString)
        metadata.put("error.message", error?.message)
        metadata.put("error.cause", error?.cause)
        metadata.put("error.trace", error?.stackTraceToString()?.take(10000))
        fireError(classString, message, metadata.toString())
    }

    override fun onAdPositionDiscontinuity(reason: Int) {
        Log.analytics.debug("onAdPositionDiscontinuity: ${reason}")
    }

    override fun onAdEvent(ad: STRAd?) {
        Log.analytics.debug("onAdEvent: ${ad}")
        ad?.run {
            if(ad.eventType != STRAd.STRAdEventType.AD_PROGRESS) {
                Log.analytics.debug(this.eventType.toString())
            }
            // Every event, progress included, refreshes the cached ad data. Title and id change
            // only when non-null, so an event without them keeps the earlier values.
            this@StreaksAdAdapter.currentAd = this.adPodInfo
            this.title?.let { this@StreaksAdAdapter.lastReportedAdTitle = it }
            this.duration.let { this@StreaksAdAdapter.lastReportedAdDuration = it }
            this.adId?.let { this@StreaksAdAdapter.lastReportedAdId = it }
            this.isSkippable.let { this@StreaksAdAdapter.lastReportedIsAdSkippable = it }
            when (eventType) {
                STRAd.STRAdEventType.AD_PROGRESS -> {
                    // Join is fired from a progress event only while the joined flag is unset, so
                    // repeated progress events do not fire it again while joined.
                    if (this@StreaksAdAdapter.flagsState.isJoined.not()) {
                        this@StreaksAdAdapter.fireJoin()
                    }
                }
                STRAd.STRAdEventType.FIRST_QUARTILE -> {
                    // The quartile numbers follow the event order: first quartile is 1, midpoint
                    // is 2 and third quartile is 3.
                    this@StreaksAdAdapter.fireQuartile(1)
                }
                STRAd.STRAdEventType.MIDPOINT -> {
                    this@StreaksAdAdapter.fireQuartile(2)
                }
                STRAd.STRAdEventType.THIRD_QUARTILE -> {
                    this@StreaksAdAdapter.fireQuartile(3)
                }
                STRAd.STRAdEventType.STARTED -> {
                    this@StreaksAdAdapter.fireStart()
                }
                STRAd.STRAdEventType.COMPLETED -> {
                    // Completion stops the ad, and through the fireStop override also resets the
                    // break counters.
                    this@StreaksAdAdapter.fireStop()
                }
                else -> {
                }
            }
        }
    }

    override fun onTracksChanged(tracks: STRTrackGroupArray?) {
    }

    override fun onLoadSucceed(url: String) {

    }

    override fun onAudioInputFormatChanged(format: STRFormat?) {

    }

    override fun onVideoInputFormatChanged(format: STRFormat?) {

    }

    override fun onDetectMetadata(meta: STRMeta?) {

    }

    override fun onRenderedFirstFrame() {

    }

    override fun onPositionDiscontinuity(reason: Int) {

    }

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {

    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {

    }

    override fun onCSAILoadingChanged(isLoading: Boolean, state: Int) {
        // Client-side ad loading changes are only logged and drive no events.
        Log.analytics.debug("onCSAILoadingChanged: var1:${isLoading} var2:${state}")
    }

}
