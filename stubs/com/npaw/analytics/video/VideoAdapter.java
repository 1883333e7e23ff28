// Stand-in for the analytics SDK's video object: joins one content and one ad adapter, keeps the
// ad break's state and records, in order, each event that the host sends, in place of the network.
package com.npaw.analytics.video;

import com.npaw.analytics.video.ads.AdAdapter;
import com.npaw.analytics.video.player.PlayerAdapter;
import com.npaw.shared.extensions.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoAdapter {
    public record Event(String name, Map<String, Object> values) {}

    public final PlayerAdapter<?> playerAdapter;
    public final AdAdapter<?> adAdapter;
    public final List<Event> events = new ArrayList<>();
    private final BaseAdapter.Flags flags = new BaseAdapter.Flags();
    /** "pre", "mid" or "post": the ad adapter's position when the open ad break started. */
    public String adPosition;

    public VideoAdapter(PlayerAdapter<?> playerAdapter, AdAdapter<?> adAdapter) {
        this.playerAdapter = playerAdapter;
        this.adAdapter = adAdapter;
        ((BaseAdapter<?>) playerAdapter).videoAdapter = this;
        ((BaseAdapter<?>) adAdapter).videoAdapter = this;
    }

    public BaseAdapter.Flags getFlagsState() { return flags; }

    void record(String name, Map<String, Object> values) {
        Event event = new Event(name, values);
        events.add(event);
        Log.debug(event.toString());
    }
}
