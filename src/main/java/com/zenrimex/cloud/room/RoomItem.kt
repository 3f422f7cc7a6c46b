/*
 * Links one participant to its inflated tile layout and manages the video canvas drawn inside it.
 * deal() brings the tile in line with the participant: it starts a local camera or remote render
 * canvas when video is on, asks the channel for a resolution fitted to rect, and calls reset() to
 * tear down when video is off. partp must be set before deal() or reset() runs, and rect too for
 * remote participants.
 */
package com.zenrimex.cloud.room

import android.app.Activity
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.JCMediaDeviceVideoCanvas
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.zenrimex.cloud.room.helper.JCRoom

class RoomItem(activity: Activity) {

    var canvas: JCMediaDeviceVideoCanvas? = null
    var partp: JCMediaChannelParticipant? = null
    var rect: JCCommonUtils.SubViewRect? = null
    var constraintLayout: ConstraintLayout
    var tvDisplayName: TextView
    /**
     * The last size requested from the channel for this remote participant; 0 means nothing is
     * requested.
     */
    var requestSize: Int = 0

    init {
        constraintLayout = activity.layoutInflater.inflate(R.layout.room_layout_view_partp, null) as ConstraintLayout
        tvDisplayName = constraintLayout.findViewById(R.id.tvDisplayName)
    }

    fun reset() {
        if (canvas != null) {
            if (!partp!!.isSelf()) {
                // Cleared so the next deal() sees a change and requests video again.
                requestSize = 0
                JCRoom.get().mediaChannel.requestVideo(partp, 0)
            }
            JCRoom.get().mediaDevice.stopVideo(canvas)
            constraintLayout.removeView(canvas!!.videoView)
            canvas = null
        }
    }

    fun deal() {
        if (partp!!.isVideo) {
            if (canvas == null) {
                if (partp!!.isSelf()) {
                    canvas = JCRoom.get().mediaDevice.startCameraVideo(0)
                } else {
                    canvas = JCRoom.get().mediaDevice.startVideo(partp!!.renderId, 0)
                }
                if (canvas != null) {
                    // Index 1 puts the video view after the layout's first child, so the later
                    // children draw on top of it.
                    constraintLayout.addView(canvas!!.videoView, 1)
                }
            }
            if (!partp!!.isSelf()) {
                val size = JCCommonUtils.caclRequestVideoSize(rect!!)
                // Requests only when the size changed, so repeated deal() calls with the same rect
                // send nothing.
                if (size != requestSize) {
                    requestSize = size
                    JCRoom.get().mediaChannel.requestVideo(partp, requestSize)
                }
            }
        } else {
            if (canvas != null) {
                reset()
            }
        }
        tvDisplayName.text = partp!!.displayName
    }
}
