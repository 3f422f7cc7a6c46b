// Stand-in for the media SDK's video canvas: the renderer is not rebuilt, so its view is a plain
// coloured placeholder.
package com.zenrimex.cloud;

import android.view.View;

public class JCMediaDeviceVideoCanvas {
    private final View videoView;

    JCMediaDeviceVideoCanvas(View videoView) {
        this.videoView = videoView;
    }

    public View getVideoView() {
        return videoView;
    }
}
