// Stand-in for the analytics SDK's content adapter base: the getters whose values the host sends.
package com.npaw.analytics.video.player;

import com.npaw.analytics.video.BaseAdapter;
import java.util.Map;

public class PlayerAdapter<T> extends BaseAdapter<T> {
    public PlayerAdapter(T player) {
        super(player, "");
    }

    public Long getBitrate() { return null; }
    public String getRendition() { return null; }
    public String getUrlToParse() { return null; }
    public Boolean isLive() { return null; }
    public String getVideoCodec() { return null; }
    public String getAudioCodec() { return null; }
    public Double getFramesPerSecond() { return null; }

    @Override
    protected Map<String, Object> values() {
        return map("playhead", getPlayhead(), "duration", getDuration(), "bitrate", getBitrate(),
                "rendition", getRendition(), "resource", getResource(), "urlToParse", getUrlToParse(),
                "live", isLive(), "videoCodec", getVideoCodec(), "audioCodec", getAudioCodec(),
                "fps", getFramesPerSecond(), "playerName", getPlayerName(),
                "playerVersion", getPlayerVersion(), "adapterVersion", getAdapterVersion());
    }
}
