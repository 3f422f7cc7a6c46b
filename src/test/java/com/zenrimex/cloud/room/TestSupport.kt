/*
 * Gives every test its own AccountServer and a fresh app state, and holds the helpers the room
 * tests share. startServer runs before each test: it nulls the static singletons, clears the HTTP
 * login flag, starts a server holding one account (PHONE, PASSWORD, named Alice) and sets the
 * address property. waitFor pumps the main looper, where the app's callbacks run, until a
 * condition holds. storeAccount, loseNetwork and otherClientJoins set up a saved login, a lost
 * network and extra room members.
 */
package com.zenrimex.cloud.room

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import accountservice.AccountServer
import com.zenrimex.cloud.JCClient
import com.zenrimex.cloud.JCMediaChannel
import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.juphooncommon.CommonApplication
import com.zenrimex.cloud.juphooncommon.data.DataOperation
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.zenrimex.cloud.juphooncommon.utils.CommonUtils
import com.zenrimex.cloud.room.helper.JCRoom
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/**
 * storeAccount saves this phone, and RoomTest expects it in the member list.
 */
const val PHONE = "13800000001"
const val PASSWORD = "secret1"

/**
 * Each test gets the account stand-in on this machine, with one account, and fresh singletons,
 * since Robolectric keeps the statics of one test for the next.
 */
abstract class TestSupport {
    /**
     * Replaced before each test, so each test talks to a new port.
     */
    lateinit var server: AccountServer

    @Before
    fun startServer() {
        // With these statics nulled, the next access finds no instance left by an earlier test;
        // EventBus.getDefault() then builds a new default bus.
        for ((type, field) in listOf(JCRoom::class.java to "instance", DataOperation::class.java to "instance",
                EventBus::class.java to "defaultInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // A static as well, so it would otherwise carry over between tests.
        DataOperation.alreadyHttpLogin = false
        // AccountServer binds port 0 and so gets a new free port each time, which is why the
        // address property is set again for every test.
        server = AccountServer(CONST_SECRET_KEY)
        server.addAccount(PHONE, PASSWORD, "Alice")
        System.setProperty("juphooncommon.address", server.address())
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until cond holds: Volley and the SDK stand-in answer on it. */
    fun waitFor(what: String, cond: () -> Boolean) {
        // The limit is five seconds of wall-clock time. The condition is tested before the first
        // idle, so one that already holds returns at once.
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            // Idling runs only posts already queued; the sleep lets replies from other threads,
            // such as AccountServer's HTTP handler, arrive before the next round.
            Thread.sleep(10)
        }
    }

    /**
     * Null when no toast has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Writes saved account data for PHONE with the given token; the password goes through
     * CommonUtils.encode before it is saved.
     */
    fun storeAccount(token: String, password: String = PASSWORD) =
        JCCommonUtils.saveAccountData(token, PHONE, CommonUtils.encode(password), "Alice", "")

    /** Drops the network and tells the callbacks, as Android does. */
    fun loseNetwork() {
        // The !! throws if the application context has not been set yet.
        val manager = CommonApplication.context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes JCNet.hasNet() false, and JCClient.login reads hasNet() when
        // it runs.
        shadowOf(manager).setActiveNetworkInfo(null)
        // JCNet's default-network callback is among those called; it sees hasNet() change to false
        // and calls onNetChange(false).
        shadowOf(manager).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
    }

    /** A second client of this process, logged in as room_<phone> and joined to channel room_<room>. */
    fun otherClientJoins(phone: String, room: String, password: String? = null): JCMediaChannel {
        // One object serves as both callbacks and ignores every event; this method polls state and
        // participants instead.
        val quiet = object : JCClient.Callback, JCMediaChannel.Callback {
            override fun onLogin(result: Boolean, reason: Int) {}
            override fun onLogout(reason: Int) {}
            override fun onJoin(result: Boolean, reason: Int, channelId: String) {}
            override fun onLeave(reason: Int, channelId: String) {}
            override fun onParticipantJoin(participant: JCMediaChannelParticipant) {}
            override fun onParticipantLeft(participant: JCMediaChannelParticipant) {}
            override fun onParticipantUpdate(participant: JCMediaChannelParticipant) {}
        }
        // This client shares the app's JCNet, so after loseNetwork its login fails as well.
        val client = JCClient.create(JCRoom.get().net, quiet)
        client.login("room_$phone")
        // A failed login puts the state back to STATE_IDLE, and this wait then times out after
        // five seconds.
        waitFor("other client login") { client.state == JCClient.STATE_LOGINED }
        val channel = JCMediaChannel.create(client, quiet)
        // A null password counts as none. The first member to join sets the room's password for
        // everyone who follows.
        channel.join("room_$room", JCMediaChannel.JoinParam().also { it.password = password })
        // A refused join, from a wrong password or a full room, leaves participants empty, so this
        // wait then times out.
        waitFor("other client join") { channel.participants.isNotEmpty() }
        return channel
    }
}
