/*
 * Shows the room's participants as a grid of tiles. updateItems matches the tile list to the media
 * channel's participants, keeps their order and places each tile in its grid cell. It runs on
 * create, on every participant event and whenever the tile area changes size. Leaving goes through
 * the channel, and the screen closes only when the Leave event comes back.
 */
package com.zenrimex.cloud.room

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.zenrimex.cloud.room.helper.JCRoom
import com.zenrimex.cloud.room.helper.JCRoomEvent
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The room: one tile per participant over the tile area, a members button and a leave button.
 */
class RoomActivity : AppCompatActivity() {

    /**
     * One RoomItem per participant, kept in participant order after each update.
     */
    private val items = ArrayList<RoomItem>()
    private lateinit var flPartps: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.room_activity_room)
        EventBus.getDefault().register(this)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        flPartps = findViewById(R.id.flPartps)
        // The tiles are laid out again once the area has its size, and whenever it changes.
        flPartps.addOnLayoutChangeListener { _, l, t, r, b, oldL, oldT, oldR, oldB ->
            if (r - l != oldR - oldL || b - t != oldB - oldT) flPartps.post { updateItems() }
        }
        // The area may not have its size yet; the layout listener lays the tiles out again once it
        // does.
        updateItems()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Each tile is reset here, just as it is when its participant leaves.
        items.forEach { it.reset() }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Back leaves the room like the leave button; the Leave event closes the screen.
        JCRoom.get().mediaChannel.leave()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JCRoomEvent) {
        // Other room events are ignored.
        when (event.event) {
            is JCRoomEvent.Leave -> finish()
            is JCRoomEvent.ParticipantJoin,
            is JCRoomEvent.ParticipantLeft,
            is JCRoomEvent.ParticipantUpdate -> updateItems()
        }
    }

    /**
     * Keeps one tile per participant, in the participants' order, each in its cell of the grid.
     */
    private fun updateItems() {
        val participants = JCRoom.get().mediaChannel.participants
        // filter makes a copy first, so items can be changed inside this forEach without breaking
        // the iteration.
        items.filter { it.partp !in participants }.forEach {
            it.reset()
            flPartps.removeView(it.constraintLayout)
            items.remove(it)
        }
        // Tiles are matched to participants by identity, not by equality.
        participants.filter { p -> items.none { it.partp === p } }.forEach {
            val item = RoomItem(this)
            item.partp = it
            items.add(item)
            flPartps.addView(item.constraintLayout)
        }
        // Tiles and participants now match one to one, so each tile's index in participants sets
        // its place.
        items.sortBy { participants.indexOf(it.partp) }
        // Returns one rect per grid cell. For example, 7 tiles in a 900 by 900 area get a 3 by 3
        // grid of cells 300 wide, and the seventh tile's cell is at (0, 600).
        val rects = JCCommonUtils.caclSubViewRect(flPartps.width, flPartps.height, items.size)
        items.forEachIndexed { i, item ->
            val rect = rects[i]
            item.rect = rect
            val params = FrameLayout.LayoutParams(rect.width, rect.height)
            params.leftMargin = rect.x
            params.topMargin = rect.y
            item.constraintLayout.layoutParams = params
            // Called after the rect and the layout params are set, so it sees the tile's new cell.
            item.deal()
        }
    }

    fun onMember(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(this, MemberActivity::class.java))
    }

    fun onLeave(@Suppress("UNUSED_PARAMETER") view: View) {
        JCRoom.get().mediaChannel.leave()
    }
}
