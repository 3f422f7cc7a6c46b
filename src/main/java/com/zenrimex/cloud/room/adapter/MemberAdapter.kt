/*
 * Lists the room's media channel participants in a RecyclerView, showing name, phone and audio and
 * video state for each. The adapter keeps no copy of its own: the count and every bind read
 * JCRoom's participant list live. Any change to that list must be followed by a notify call, or
 * the count and the rows drawn can disagree.
 */
package com.zenrimex.cloud.room.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenrimex.cloud.juphooncommon.helper.JCCommonConstants
import com.zenrimex.cloud.room.R
import com.zenrimex.cloud.room.isSelf
import com.zenrimex.cloud.room.helper.JCRoom

class MemberAdapter (private val mContext: Context) : RecyclerView.Adapter<MemberAdapter.ViewHolder>() {

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tvDisplayName: TextView = view.findViewById(R.id.tvDisplayName)
        val tvPhone: TextView = view.findViewById(R.id.tvPhone)
        val ivVideo: ImageView = view.findViewById(R.id.ivVideo)
        val ivNoVideo: ImageView = view.findViewById(R.id.ivNoVideo)
        val ivAudio: ImageView = view.findViewById(R.id.ivAudio)
        val ivNoAudio: ImageView = view.findViewById(R.id.ivNoAudio)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.room_recycle_item_member, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Read live on each call, so it always matches the channel's current list.
        return JCRoom.get().mediaChannel.participants.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val partp = JCRoom.get().mediaChannel.participants[position]

        if (partp.isSelf()) {
            // The user's own row gets the room_me string appended, as in "<name> - <room_me>".
            viewHolder.tvDisplayName.text = partp.displayName + " - " + mContext.getString(R.string.room_me)
        } else {
            viewHolder.tvDisplayName.text = partp.displayName
        }
        // Removes the room user-ID prefix so only the phone part is shown.
        viewHolder.tvPhone.text = partp.userId.replace(JCCommonConstants.USEID_PREFIX_ROOM, "")

        // Each pair of icons is toggled in opposite ways, so one shows at a time; INVISIBLE keeps
        // the hidden icon's space in the layout.
        if (partp.isAudio) {
            viewHolder.ivAudio.visibility = View.VISIBLE
            viewHolder.ivNoAudio.visibility = View.INVISIBLE
        } else {
            viewHolder.ivAudio.visibility = View.INVISIBLE
            viewHolder.ivNoAudio.visibility = View.VISIBLE
        }

        if (partp.isVideo) {
            viewHolder.ivVideo.visibility = View.VISIBLE
            viewHolder.ivNoVideo.visibility = View.INVISIBLE
        } else {
            viewHolder.ivVideo.visibility = View.INVISIBLE
            viewHolder.ivNoVideo.visibility = View.VISIBLE
        }
    }
}
