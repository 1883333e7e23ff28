// Stand-in for the analytics SDK's ad adapter base: ad breaks, quartiles, the ad's clock and the
// getters whose values the host sends.
package com.npaw.analytics.video.ads;

import android.os.SystemClock;
import com.npaw.analytics.video.BaseAdapter;
import java.util.Map;

public class AdAdapter<T> extends BaseAdapter<T> {
    public enum AdPosition { PRE, MID, POST }

    public static class Chrono {
        private long startTime = -1;

        /** Milliseconds since the ad started, -1 while no ad runs. */
        public long getDeltaTime(boolean stop) {
            long delta = startTime < 0 ? -1 : SystemClock.elapsedRealtime() - startTime;
            if (stop) startTime = -1;
            return delta;
        }
    }

    public static class AdChronos {
        public final Chrono adViewability = new Chrono();
    }

    private final AdChronos adChronos = new AdChronos();

    public AdAdapter(T player) {
        super(player, "ad");
    }

    public AdChronos getAdChronos() { return adChronos; }
    public String getTitle() { return null; }
    public Boolean getIsAdSkippable() { return null; }
    public Integer getExpectedBreaks() { return null; }

    public AdPosition getPosition() {
        return getVideoAdapter() != null && getVideoAdapter().playerAdapter.getFlagsState().isJoined ? AdPosition.MID : AdPosition.PRE;
    }

    private Flags videoFlags() {
        return getVideoAdapter() == null ? null : getVideoAdapter().getFlagsState();
    }

    @Override
    public void fireStart(Map<String, String> params) {
        if (getFlagsState().isStarted) return;
        if (videoFlags() != null && !videoFlags().isAdBreakStarted) {
            videoFlags().isAdBreakStarted = true;
            getVideoAdapter().adPosition = getPosition().name().toLowerCase();
            send("breakStart", values());
        }
        adChronos.adViewability.startTime = SystemClock.elapsedRealtime();
        super.fireStart(params);
    }

    @Override
    public void fireStop(Map<String, String> params) {
        super.fireStop(params);
        adChronos.adViewability.getDeltaTime(true);
    }

    public void fireQuartile(int quartile) {
        if (!getFlagsState().isStarted) return;
        Map<String, Object> values = values();
        values.put("quartile", quartile);
        send("quartile", values);
    }

    public void fireAdBreakStop() {
        if (videoFlags() == null || !videoFlags().isAdBreakStarted) return;
        videoFlags().isAdBreakStarted = false;
        send("breakStop", values());
    }

    @Override
    protected Map<String, Object> values() {
        return map("position", getPosition(), "title", getTitle(), "resource", getResource(),
                "duration", getDuration(), "playhead", getPlayhead(), "skippable", getIsAdSkippable(),
                "expectedBreaks", getExpectedBreaks(), "playerName", getPlayerName(),
                "playerVersion", getPlayerVersion(), "adapterVersion", getAdapterVersion());
    }
}
