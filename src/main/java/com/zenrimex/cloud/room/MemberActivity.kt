/*
 * Lists the room's current participants and shows their count in the title, redrawing both
 * whenever a participant joins, leaves or updates. Leaving the room closes the screen. The list
 * adapter is created once in initView, and later bus events only tell it to redraw. The bus
 * registration made in onCreate is released in onDestroy.
 */
package com.zenrimex.cloud.room

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrimex.cloud.room.adapter.MemberAdapter
import com.zenrimex.cloud.room.helper.JCRoom
import com.zenrimex.cloud.room.helper.JCRoomEvent
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MemberActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.room_activity_member)
        EventBus.getDefault().register(this)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        findViewById<RecyclerView>(R.id.rvParticipants).layoutManager = LinearLayoutManager(this)
        // The adapter is created only here; the event handler relies on it already being set.
        findViewById<RecyclerView>(R.id.rvParticipants).adapter = MemberAdapter(this)

        updateTitle()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JCRoomEvent) {
        when (event.event) {
            is JCRoomEvent.Leave -> {
                finish()
            }
            is JCRoomEvent.ParticipantJoin,
            is JCRoomEvent.ParticipantLeft,
            is JCRoomEvent.ParticipantUpdate -> {
                // Any of the three participant events triggers a full list refresh rather than a
                // per-item update.
                findViewById<RecyclerView>(R.id.rvParticipants).adapter!!.notifyDataSetChanged()
                updateTitle()
            }
        }
    }

    fun onReturn(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    private fun updateTitle() {
        val infoStr = getString(R.string.room_paticipants_num)
        // The count is read live from mediaChannel.participants; for example, three participants
        // format the resource with 3.
        findViewById<TextView>(R.id.tvInfo).text = String.format(infoStr, JCRoom.get().mediaChannel.participants.size)
    }

}
