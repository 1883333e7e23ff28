// Stand-in for the analytics SDK's adapter base, the host that the adapters plug into: its rules
// decide which event is sent, and each sent event is recorded on the video object, in place of the network.
package com.npaw.analytics.video;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseAdapter<T> {
    public static class Flags {
        public boolean isStarted, isJoined, isPaused, isBuffering, isSeeking, isAdBreakStarted;
    }

    private final T player;
    private final String eventPrefix;
    private Flags flags = new Flags();
    VideoAdapter videoAdapter;

    protected BaseAdapter(T player, String eventPrefix) {
        this.player = player;
        this.eventPrefix = eventPrefix;
    }

    public T getPlayer() { return player; }
    public VideoAdapter getVideoAdapter() { return videoAdapter; }
    public Flags getFlagsState() { return flags; }
    public void registerListeners() {}
    public void unregisterListeners() {}
    public Double getPlayhead() { return null; }
    public Double getDuration() { return null; }
    public String getResource() { return null; }
    public String getPlayerName() { return null; }
    public String getPlayerVersion() { return null; }
    public String getAdapterVersion() { return null; }

    /** The values that the host sends with each event, read from the getters. */
    protected abstract Map<String, Object> values();

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    protected void send(String name, Map<String, Object> values) {
        if (videoAdapter == null) return;
        videoAdapter.record(eventPrefix.isEmpty() ? name : eventPrefix + Character.toUpperCase(name.charAt(0)) + name.substring(1), values);
    }

    public void fireStart() { fireStart(null); }
    /**
     * The params map is ignored in this stub, here and in the other fire methods that take one,
     * whereas the SDK's adapter sends those params along with the event.
     */
    public void fireStart(Map<String, String> params) {
        if (flags.isStarted) return;
        flags.isStarted = true;
        send("start", values());
    }

    public void fireJoin() { fireJoin(null); }
    public void fireJoin(Map<String, String> params) {
        if (!flags.isStarted || flags.isJoined) return;
        flags.isJoined = true;
        send("join", values());
    }

    public void firePause() {
        if (!flags.isJoined || flags.isPaused) return;
        flags.isPaused = true;
        send("pause", values());
    }

    public void fireResume() {
        if (!flags.isPaused) return;
        flags.isPaused = false;
        send("resume", values());
    }

    public void fireBufferBegin() {
        if (!flags.isJoined || flags.isBuffering || flags.isSeeking) return;
        flags.isBuffering = true;
        send("bufferBegin", values());
    }

    public void fireBufferEnd() { fireBufferEnd(null); }
    public void fireBufferEnd(Map<String, String> params) {
        if (!flags.isBuffering) return;
        flags.isBuffering = false;
        send("bufferEnd", values());
    }

    /**
     * convertFromBuffer is ignored here, so a seek that starts during an open buffer leaves that
     * buffer open, whereas the SDK's adapter can turn the buffer into the seek.
     */
    public void fireSeekBegin(boolean convertFromBuffer) {
        if (!flags.isJoined || flags.isSeeking) return;
        flags.isSeeking = true;
        send("seekBegin", values());
    }

    public void fireSeekEnd() {
        if (!flags.isSeeking) return;
        flags.isSeeking = false;
        send("seekEnd", values());
    }

    public void fireStop() { fireStop(null); }
    public void fireStop(Map<String, String> params) {
        if (!flags.isStarted) return;
        send("stop", values());
        flags = new Flags();
    }

    public void fireError(String code, String message, String metadata) {
        send("error", map("code", code, "message", message, "metadata", metadata));
    }

    public void fireFatalError(String code, String message, String metadata) {
        send("fatalError", map("code", code, "message", message, "metadata", metadata));
        fireStop();
    }
}
