/*
 * Drives the room feature end to end under Robolectric. Each test logs the app's client in, fills
 * the join screen and calls its handlers directly, then builds each screen the app starts from the
 * intent it recorded. Extra members come from otherClientJoins; they share the app's rooms in this
 * process, so their joins and leaves reach the app's channel callbacks. Results arrive as posts to
 * the main looper, so each step that depends on one pumps the looper, through waitFor or
 * ShadowLooper, before asserting.
 */
package com.zenrimex.cloud.room

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrimex.cloud.JCClient
import com.zenrimex.cloud.room.helper.JCRoom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RoomTest : TestSupport() {

    /** The join screen once the client has logged in. */
    private fun loggedIn(): JoinActivity {
        storeAccount("stale")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        JCRoom.get()
        val join = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        // JCClient.login reports its result in a main-looper post, so the state becomes
        // STATE_LOGINED only while waitFor idles the looper.
        waitFor("client login") { JCRoom.get().client.state == JCClient.STATE_LOGINED }
        return join
    }

    private fun JoinActivity.enter(room: String, password: String = "") {
        findViewById<EditText>(R.id.etRoomId).setText(room)
        findViewById<EditText>(R.id.etRoomPassword).setText(password)
        // Calls the click handler directly, so it runs whether or not btnJoin is enabled.
        onJoin(findViewById(R.id.btnJoin))
    }

    private fun RoomActivity.tiles() = findViewById<FrameLayout>(R.id.flPartps)

    @Test
    fun joinOpensTheRoomWithATilePerParticipantAndTheMemberList() {
        val join = loggedIn()
        assertFalse(join.findViewById<Button>(R.id.btnJoin).isEnabled)
        join.enter("42")
        assertTrue(join.findViewById<Button>(R.id.btnJoin).isEnabled)
        // The join result comes in a main-looper post, and only after it does the join screen
        // start RoomActivity, so the test waits for the recorded intent.
        waitFor("room screen") { shadowOf(join).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent that was peeked above, so RoomActivity gets the
        // extras the join screen sent.
        val controller = Robolectric.buildActivity(RoomActivity::class.java, shadowOf(join).nextStartedActivity).setup()
        val room = controller.get()
        // Only this client is in the room yet, so there is one tile.
        assertEquals(1, room.tiles().childCount)

        // The other client's join calls every existing member's onParticipantJoin inside the same
        // looper post, before otherClientJoins returns.
        val other = otherClientJoins("13800000002", "42")
        // Runs whatever the app posted in reply to that callback.
        ShadowLooper.idleMainLooper()
        assertEquals(2, room.tiles().childCount)
        // Two tiles stacked in the area's two cells, the camera's placeholder at index 1 of each.
        val first = room.tiles().getChildAt(0)
        val second = room.tiles().getChildAt(1)
        // This is checked first so that the margin check below cannot pass as 0 == 0 / 2.
        assertTrue(room.tiles().height > 0)
        // The second tile starts halfway down; an 800-pixel area puts it at topMargin 400.
        assertEquals(room.tiles().height / 2, (second.layoutParams as FrameLayout.LayoutParams).topMargin)
        assertEquals(3, (first as ViewGroup).childCount)
        assertEquals("Alice", first.findViewById<TextView>(R.id.tvDisplayName).text.toString())

        room.onMember(room.tiles())
        // The member screen is built from the intent the room screen recorded, in the same way as
        // RoomActivity above.
        val member = Robolectric.buildActivity(MemberActivity::class.java, shadowOf(room).nextStartedActivity).setup().get()
        val rows = member.findViewById<RecyclerView>(R.id.rvParticipants)
        fun rowTexts() = (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(R.id.tvDisplayName).text.toString() + "|" +
                rows.getChildAt(it).findViewById<TextView>(R.id.tvPhone).text
        }
        // The other client never calls setDisplayName, so its name is empty, and its phone shows
        // without the room_ prefix it logged in with. It never calls enableUploadVideoStream
        // either, so its isVideo() stays false.
        assertEquals(listOf("Alice - me|$PHONE", "|13800000002"), rowTexts())
        // This client sends video, the other does not.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE),
            (0 until 2).map { rows.getChildAt(it).findViewById<View>(R.id.ivVideo).visibility })
        assertEquals(member.getString(R.string.room_paticipants_num, 2), member.findViewById<TextView>(R.id.tvInfo).text.toString())

        // leave() removes the member at once but posts onParticipantLeft, so the looper is idled
        // before checking.
        other.leave()
        ShadowLooper.idleMainLooper()
        // A RecyclerView rebinds its child views only in a layout pass, so one is forced before
        // counting; measure(0, 0) passes unspecified sizes.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        assertEquals(1, rows.childCount)
        assertEquals(1, room.tiles().childCount)

        room.onLeave(room.tiles())
        ShadowLooper.idleMainLooper()
        assertTrue(room.isFinishing)
        assertTrue(member.isFinishing)
        controller.destroy()
        // reset() took the video out of the tile.
        assertEquals(2, (room.tiles().getChildAt(0) as ViewGroup).childCount)
    }

    @Test
    fun joinRefusalsShowTheirMessages() {
        val join = loggedIn()
        // The first member's password becomes the room's, so room_7 now needs "pw" and the app's
        // "bad" is refused.
        otherClientJoins("13800000002", "7", "pw")
        join.enter("7", "bad")
        waitFor("password refusal") { toast() == join.getString(R.string.room_join_channel_failed_invalid_password) }

        // 10..25 makes 16 clients, equal to JCMediaChannel.MAX_MEMBERS, so the app's join meets
        // members.size() >= 16 and gets REASON_FULL.
        for (i in 10..25) otherClientJoins("138000000$i", "8")
        join.enter("8")
        waitFor("full refusal") { toast() == join.getString(R.string.room_join_channel_failed_full) }
        // After a refused join, the app's channel is in no room, and getParticipants() then
        // returns an empty list.
        assertTrue(JCRoom.get().mediaChannel.participants.isEmpty())

        loseNetwork()
        join.enter("9")
        // The toast is read without idling the looper, so the no-network refusal must be shown
        // during onJoin itself.
        assertEquals(join.getString(R.string.room_no_net), toast())
    }
}
