/*
 * Robolectric tests of the common layer. They cover service calls through DataOperation and their
 * EventBus replies, the per-user contacts database, the tile grid arithmetic and the stored
 * account. Each service test creates JCRoom first so the network helper is in place, then waits
 * for the reply posted on EventBus.
 */
package com.zenrimex.cloud.juphooncommon

import com.zenrimex.cloud.juphooncommon.data.BatchQueryServerUidData
import com.zenrimex.cloud.juphooncommon.data.DataOperation
import com.zenrimex.cloud.juphooncommon.data.UpdateServerUidData
import com.zenrimex.cloud.juphooncommon.data.UserLoginData
import com.zenrimex.cloud.juphooncommon.database.CommonContactData
import com.zenrimex.cloud.juphooncommon.database.CommonDatabase
import com.zenrimex.cloud.juphooncommon.helper.JCCommonEvent
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils.SubViewRect
import com.zenrimex.cloud.juphooncommon.utils.CommonUtils
import com.zenrimex.cloud.room.CONST_SECRET_KEY
import com.zenrimex.cloud.room.PASSWORD
import com.zenrimex.cloud.room.PHONE
import com.zenrimex.cloud.room.TestSupport
import com.zenrimex.cloud.room.helper.JCRoom
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonTest : TestSupport() {

    /**
     * Collects every common event posted, cast to Reply.
     */
    class Replies {
        val all = ArrayList<JCCommonEvent.Reply>()

        @Subscribe
        fun on(event: JCCommonEvent) {
            all.add(event.event as JCCommonEvent.Reply)
        }
    }

    /**
     * A fresh collector for each call, so its first entry is that call's reply even though earlier
     * collectors stay registered.
     */
    private fun replies() = Replies().also { EventBus.getDefault().register(it) }

    private fun login(password: String): JCCommonEvent.Reply {
        val replies = replies()
        // A fixed timestamp; the sign below must be computed from this same value.
        val timeStamp = "1700000000"
        // The sign is built the way UserLoginData documents it, with the password hashed inside.
        val sign = CommonUtils.encode(PHONE + CommonUtils.encode(password) + timeStamp + CONST_SECRET_KEY)
        DataOperation.get().userLogin(UserLoginData(PHONE, timeStamp, sign))
        waitFor("login reply") { replies.all.isNotEmpty() }
        return replies.all[0]
    }

    @Test
    fun serviceCallsPostTheirReplyOrATransportFailure() {
        // Creates the SDK objects, which hand the network helper to the common code.
        JCRoom.get()
        val refused = login("wrong!")
        // A refusal is not a transport failure: result is true and the message explains the
        // refusal.
        assertEquals(true, refused.result)
        assertEquals("wrong account or password", refused.response!!.message)
        // alreadyHttpLogin stays false after the refusal and turns true after the success below.
        assertFalse(DataOperation.alreadyHttpLogin)

        val ok = login(PASSWORD)
        assertEquals(0, ok.response!!.result)
        assertEquals("Alice", ok.response!!.nickname)
        assertEquals(true, DataOperation.alreadyHttpLogin)

        val replies = replies()
        DataOperation.get().updateServerUid(UpdateServerUidData(PHONE, ok.response!!.login_token, "uid-1"))
        waitFor("update reply") { replies.all.isNotEmpty() }
        assertEquals("uid-1", replies.all[0].response!!.serverUid)

        // With the service stopped, the request fails in transport: result is false and there is
        // no response.
        server.stop()
        val lost = login(PASSWORD)
        assertFalse(lost.result)
        assertNull(lost.response)
    }

    @Test
    fun batchQueryStoresTheContactsOrPassesTheRefusalOn() {
        JCRoom.get()
        val token = login(PASSWORD).response!!.login_token
        // Contacts from the batch query are stored in this user's database, so the database is
        // opened first.
        CommonDatabase.open(CommonApplication.context!!, PHONE)
        var outcome: Any? = null
        val callBack = object : DataOperation.BatchQueryServerUidCallback {
            override fun success(contacts: List<CommonContactData>) { outcome = contacts }
            override fun failed(reason: String) { outcome = reason }
        }
        DataOperation.get().batchQueryServerUid(BatchQueryServerUidData(PHONE, token, listOf(PHONE, "19900000000")), callBack)
        waitFor("batch reply") { outcome != null }
        // The unknown second account yields no contact. The known account comes back with an empty
        // server uid and its nickname.
        assertEquals(listOf(CommonContactData("", PHONE, "Alice")), outcome)
        // The same contacts are found in the database afterwards.
        assertEquals(outcome, CommonDatabase.queryAllContact())

        outcome = null
        DataOperation.get().batchQueryServerUid(BatchQueryServerUidData(PHONE, "bad", listOf(PHONE)), callBack)
        waitFor("batch refusal") { outcome != null }
        // With a bad token, the service's message is passed to failed.
        assertEquals("not logged in", outcome)
    }

    @Test
    fun withoutNetworkNothingIsSent() {
        JCRoom.get()
        loseNetwork()
        // Without network the call returns false, nothing is sent, and a toast says why.
        assertFalse(DataOperation.get().userLogin(UserLoginData(PHONE, "1", "sign")))
        assertEquals(CommonApplication.context!!.getString(R.string.common_no_net), toast())
    }

    @Test
    fun contactsUpsertByServerUidAndQuery() {
        CommonDatabase.open(CommonApplication.context!!, "user1")
        CommonDatabase.insertOrUpdateContacts(CommonContactData("s1", "room_Alice", "Alice"))
        CommonDatabase.insertOrUpdateContacts(CommonContactData("s2", "room_bob", "Bob"))
        // The same server uid again: the row is updated rather than added, so two rows remain.
        CommonDatabase.insertOrUpdateContacts(CommonContactData("s1", "room_Alice", "Alicia"))
        assertEquals(2, CommonDatabase.queryAllContact()!!.size)
        assertEquals("Alicia", CommonDatabase.queryContactByServerUid("s1")!!.displayName)
        assertEquals("s2", CommonDatabase.queryContactByUserId("room_bob")!!.serverUid)
        // Display names match on a substring: lic finds only Alicia.
        assertEquals(listOf("s1"), CommonDatabase.queryContactByDisplayName("lic")!!.map { it.serverUid })
        // Both keys find only Bob's row through the combined search.
        for (key in listOf("bob", "room_b"))
            assertEquals(listOf("s2"), CommonDatabase.queryContactByDisplayNameOrUserId(key)!!.map { it.serverUid })
        // The user id lookup ignores case: ROOM_alice finds room_Alice.
        assertEquals("s1", CommonDatabase.getServerUidByUserId("ROOM_alice"))
        // An empty user id gives an empty server uid rather than null.
        assertEquals("", CommonDatabase.getServerUidByUserId(""))

        // Opening another user switches to that user's own empty file.
        CommonDatabase.open(CommonApplication.context!!, "user2")
        assertEquals(0, CommonDatabase.queryAllContact()!!.size)
        CommonDatabase.destroy()
    }

    @Test
    fun gridHasACellPerViewUpToSixteen() {
        // A single view fills the whole area.
        assertEquals(listOf(SubViewRect(0, 0, 900, 900)), JCCommonUtils.caclSubViewRect(900, 900, 1))
        val seven = JCCommonUtils.caclSubViewRect(900, 900, 7)
        assertEquals(9, seven.size)
        assertEquals(SubViewRect(0, 600, 300, 300), seven[6])
        // 13 views round up to a 4 by 4 grid.
        assertEquals(16, JCCommonUtils.caclSubViewRect(900, 900, 13).size)
        // Past 16 views, and for no views, no cells are returned.
        assertEquals(0, JCCommonUtils.caclSubViewRect(900, 900, 17).size)
        assertEquals(0, JCCommonUtils.caclSubViewRect(900, 900, 0).size)
        // The requested video size grows with cell width: a width of 360 gives 2, 361 gives 3 and
        // 721 gives 4.
        assertEquals(listOf(2, 3, 4), listOf(360, 361, 721).map { JCCommonUtils.caclRequestVideoSize(SubViewRect(0, 0, it, 1)) })
    }

    @Test
    fun accountDataIsSavedAndCleared() {
        // A token that was never stored reads as null, while a cleared one reads as empty.
        assertNull(JCCommonUtils.getLoginToken())
        JCCommonUtils.saveAccountData("t", PHONE, PASSWORD, "Alice", "uid")
        assertEquals(listOf("t", PHONE, PASSWORD, "Alice", "uid"), listOf(JCCommonUtils.getLoginToken(),
            JCCommonUtils.getAccount(), JCCommonUtils.getPassword(), JCCommonUtils.getDisplayName(), JCCommonUtils.getServerUid()))
        JCCommonUtils.clearAccountData()
        assertEquals("", JCCommonUtils.getLoginToken())
        // After clearing, the resolution reads 1 and the frame rate reads 24.
        assertEquals(1, JCCommonUtils.getResolution())
        assertEquals(24, JCCommonUtils.getFramerate())
    }
}
