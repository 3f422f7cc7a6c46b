// Stand-in for the media SDK's video canvas: the renderer is not rebuilt, so its view is a plain
// coloured placeholder.
package com.zenrimex.cloud;

import android.view.View;

public class JCMediaDeviceVideoCanvas {
    final String renderId;
    private final View videoView;

    JCMediaDeviceVideoCanvas(String renderId, View videoView) {
        this.renderId = renderId;
        this.videoView = videoView;
    }

    public View getVideoView() {
        return videoView;
    }
}
