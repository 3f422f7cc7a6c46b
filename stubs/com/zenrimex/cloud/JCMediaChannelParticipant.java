// Stand-in for the media SDK's channel member: one joined client, read live from that client
// and its channel's upload switches.
package com.zenrimex.cloud;

public class JCMediaChannelParticipant {
    final JCMediaChannel channel;

    JCMediaChannelParticipant(JCMediaChannel channel) {
        this.channel = channel;
    }

    public String getUserId() {
        return channel.client.getUserId();
    }

    public String getDisplayName() {
        return channel.client.getDisplayName();
    }

    public boolean isAudio() {
        return channel.uploadAudio;
    }

    public boolean isVideo() {
        return channel.uploadVideo;
    }

    /** The render id of a member's stream is its user id. */
    public String getRenderId() {
        return getUserId();
    }
}
