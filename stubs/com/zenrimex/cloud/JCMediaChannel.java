// Stand-in for the media SDK's channel (rooms): the rooms live in this process and are shared by
// every client in it, so clients that join the same channel id see each other as participants.
// No media flows; results and member changes reach each channel's callback after the call.
package com.zenrimex.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCMediaChannel {
    /** The most members a room takes. */
    public static final int MAX_MEMBERS = 16;
    public static final int REASON_NOT_LOGIN = 1;
    public static final int REASON_FULL = 10;
    public static final int REASON_INVALID_PASSWORD = 11;

    public static class JoinParam {
        public String password;
        public int maxResolution;
        public int framerate;
    }

    public interface Callback {
        void onJoin(boolean result, int reason, String channelId);

        void onLeave(int reason, String channelId);

        void onParticipantJoin(JCMediaChannelParticipant participant);

        void onParticipantLeft(JCMediaChannelParticipant participant);

        void onParticipantUpdate(JCMediaChannelParticipant participant);
    }

    private static class Room {
        String password;
        final List<JCMediaChannelParticipant> members = new ArrayList<>();
    }

    private static final Map<String, Room> ROOMS = new HashMap<>();

    final JCClient client;
    private final Callback callback;
    boolean uploadAudio, uploadVideo;
    private String channelId;
    private Room room;
    private JCMediaChannelParticipant self;

    private JCMediaChannel(JCClient client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    public static JCMediaChannel create(JCClient client, Callback callback) {
        return new JCMediaChannel(client, callback);
    }

    /** False when already in or joining a channel; else the result follows. */
    public boolean join(String channelId, JoinParam param) {
        if (this.channelId != null) return false;
        this.channelId = channelId;
        client.handler.post(() -> {
            Room r = ROOMS.computeIfAbsent(channelId, k -> new Room());
            String password = param.password == null ? "" : param.password;
            if (r.members.isEmpty()) r.password = password;
            int reason = client.getState() != JCClient.STATE_LOGINED ? REASON_NOT_LOGIN
                    : r.members.size() >= MAX_MEMBERS ? REASON_FULL
                    : !r.password.isEmpty() && !r.password.equals(password) ? REASON_INVALID_PASSWORD : 0;
            if (reason != 0) {
                if (r.members.isEmpty()) ROOMS.remove(channelId);
                this.channelId = null;
                callback.onJoin(false, reason, channelId);
                return;
            }
            room = r;
            self = new JCMediaChannelParticipant(this);
            client.channel = this;
            r.members.add(self);
            callback.onJoin(true, 0, channelId);
            for (JCMediaChannelParticipant p : new ArrayList<>(r.members))
                if (p != self) p.channel.callback.onParticipantJoin(self);
        });
        return true;
    }

    /** False when not in a channel; else every member hears of it after the call. */
    public boolean leave() {
        if (room == null) return false;
        Room r = room;
        JCMediaChannelParticipant me = self;
        String id = channelId;
        r.members.remove(me);
        if (r.members.isEmpty()) ROOMS.remove(id);
        room = null;
        self = null;
        channelId = null;
        client.channel = null;
        client.handler.post(() -> {
            callback.onLeave(0, id);
            for (JCMediaChannelParticipant p : new ArrayList<>(r.members)) p.channel.callback.onParticipantLeft(me);
        });
        return true;
    }

    /** The members of the joined room, this client among them; empty outside a room. */
    public List<JCMediaChannelParticipant> getParticipants() {
        return room == null ? new ArrayList<>() : room.members;
    }

    /** Asks for a member's video at a size; no media flows in this stand-in. */
    public boolean requestVideo(JCMediaChannelParticipant participant, int pictureSize) {
        return room != null && room.members.contains(participant);
    }

    public boolean enableUploadAudioStream(boolean enable) {
        uploadAudio = enable;
        notifyUpdate();
        return true;
    }

    public boolean enableUploadVideoStream(boolean enable) {
        uploadVideo = enable;
        notifyUpdate();
        return true;
    }

    /** No sound plays in this stand-in. */
    public boolean enableAudioOutput(boolean enable) {
        return true;
    }

    void notifyUpdate() {
        if (room == null) return;
        JCMediaChannelParticipant me = self;
        for (JCMediaChannelParticipant p : new ArrayList<>(room.members))
            client.handler.post(() -> p.channel.callback.onParticipantUpdate(me));
    }
}
