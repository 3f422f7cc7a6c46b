// Stand-in for the media SDK's device part: the camera and the renderer are devices and are not
// rebuilt; each started video is a canvas whose view is a coloured placeholder.
package com.zenrimex.cloud;

import android.content.Context;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class JCMediaDevice {
    private final Context context;
    private final Set<JCMediaDeviceVideoCanvas> canvases = new HashSet<>();

    private JCMediaDevice(Context context) {
        this.context = context;
    }

    public static JCMediaDevice create(Context context) {
        return new JCMediaDevice(context);
    }

    /** The local camera's video: a teal placeholder. */
    public JCMediaDeviceVideoCanvas startCameraVideo(int renderType) {
        return start(0xFF00796B);
    }

    /** A member's video: a blue placeholder. */
    public JCMediaDeviceVideoCanvas startVideo(String renderId, int renderType) {
        return start(0xFF3949AB);
    }

    public boolean stopVideo(JCMediaDeviceVideoCanvas canvas) {
        return canvases.remove(canvas);
    }

    private JCMediaDeviceVideoCanvas start(int color) {
        View view = new View(context);
        view.setBackgroundColor(color);
        JCMediaDeviceVideoCanvas canvas = new JCMediaDeviceVideoCanvas(view);
        canvases.add(canvas);
        return canvas;
    }
}
