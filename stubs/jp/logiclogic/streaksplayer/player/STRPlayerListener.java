// Stand-in for the player SDK's listener interface: every callback that the adapters override.
package jp.logiclogic.streaksplayer.player;

import com.google.android.exoplayer2.StreaksPlaybackException;
import jp.logiclogic.streaksplayer.enums.LifecycleEvent;
import jp.logiclogic.streaksplayer.imaad.STRAdLoadException;
import jp.logiclogic.streaksplayer.model.STRAd;
import jp.logiclogic.streaksplayer.model.STRFormat;
import jp.logiclogic.streaksplayer.model.STRMeta;
import jp.logiclogic.streaksplayer.model.STRSource;
import jp.logiclogic.streaksplayer.model.STRTrackGroupArray;

public interface STRPlayerListener {
    void onCurrentMediaSet(STRSource source);
    void onTracksChanged(STRTrackGroupArray tracks);
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    void onPositionDiscontinuity(int reason);
    default void onPlayerError(StreaksPlaybackException error) {}
    void onReceiveLifecycleEvent(LifecycleEvent event);
    void onVideoInputFormatChanged(STRFormat format);
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    void onLoadSucceed(String url);
    void onAudioInputFormatChanged(STRFormat format);
    void onCSAILoadingChanged(boolean isLoading, int adLoadState);
    void onLoadingChanged(boolean isLoading);
    void onSeekProcessed();
    void onPlayWhenReadyChanged(boolean playWhenReady, int reason);
    void onRenderedFirstFrame();
    default void onAdError(STRAdLoadException error) {}
    void onFallBackExecuted(String before, String after);
    void onLoadFailed(String url, Throwable error);
    void onSurfaceSizeChanged(int width, int height);
    void notifyAdStatus(long[] timeMsecs, boolean[] isDone, int count);
    void notifyLiveAdStatus(long[][] timeMsecs);
    void onAdEvent(STRAd ad);
    void onAdModeChanged(boolean fail, int adsMode, int error);
    default void onAdPlayerError(StreaksPlaybackException error) {}
    void onAdPlayerStateChanged(boolean playWhenReady, int playbackState);
    void onAdPositionDiscontinuity(int reason);
    void onAdPlayWhenReadyChanged(boolean playWhenReady, int reason);
    void onReachToLiveEdge(long remainedLiveDuration);
    void onDetectMetadata(STRMeta metadata);
}
