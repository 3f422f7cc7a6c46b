/*
 * Creates the SDK objects once per process and relays their callbacks. Each callback becomes a
 * JCRoomEvent posted on EventBus, which screens such as RoomActivity subscribe to. Some callback
 * arguments are dropped, so subscribers see only the event type and what that type carries.
 */
package com.zenrimex.cloud.room.helper

import android.content.Context
import com.zenrimex.cloud.JCClient
import com.zenrimex.cloud.JCMediaChannel
import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.JCMediaDevice
import com.zenrimex.cloud.JCNet
import com.zenrimex.cloud.juphooncommon.CommonApplication
import com.zenrimex.cloud.juphooncommon.helper.JCCommon
import com.zenrimex.cloud.juphooncommon.helper.JCCommonConstants
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import org.greenrobot.eventbus.EventBus

/**
 * Holds the app's media SDK objects and turns each of their reports into a JCRoomEvent.
 */
class JCRoom private constructor(context: Context) :
    JCNet.Callback, JCClient.Callback, JCMediaChannel.Callback {

    /**
     * Created in dependency order: the client needs net, and the media channel needs the client.
     */
    val net: JCNet = JCNet.create(context, this)
    val client: JCClient = JCClient.create(net, this)
    val mediaDevice: JCMediaDevice = JCMediaDevice.create(context)
    val mediaChannel: JCMediaChannel = JCMediaChannel.create(client, this)

    init {
        // The common code checks the network through JCCommon.
        JCCommon.get().net = net
    }

    /**
     * Logs the client in as the stored account with the room prefix, under the stored display
     * name. The result arrives as a Login event.
     */
    fun tryLogin() {
        client.setDisplayName(JCCommonUtils.getDisplayName())
        // With the test account, the client's user id becomes room_ followed by the phone number.
        client.login(JCCommonConstants.USEID_PREFIX_ROOM + JCCommonUtils.getAccount())
    }

    /**
     * hasNet is not passed on; NetChange carries no value.
     */
    override fun onNetChange(hasNet: Boolean) = post(JCRoomEvent.NetChange)

    override fun onLogin(result: Boolean, reason: Int) = post(JCRoomEvent.Login(result, reason))

    override fun onLogout(reason: Int) = post(JCRoomEvent.Logout)

    /**
     * channelId is dropped; Join carries only the result and the reason.
     */
    override fun onJoin(result: Boolean, reason: Int, channelId: String) = post(JCRoomEvent.Join(result, reason))

    override fun onLeave(reason: Int, channelId: String) = post(JCRoomEvent.Leave)

    override fun onParticipantJoin(participant: JCMediaChannelParticipant) =
        post(JCRoomEvent.ParticipantJoin(participant))

    override fun onParticipantLeft(participant: JCMediaChannelParticipant) =
        post(JCRoomEvent.ParticipantLeft(participant))

    override fun onParticipantUpdate(participant: JCMediaChannelParticipant) =
        post(JCRoomEvent.ParticipantUpdate(participant))

    /**
     * Wrapped so that subscribers take a single event type.
     */
    private fun post(event: Any) = EventBus.getDefault().post(JCRoomEvent(event))

    companion object {
        // Created lazily by get, which is synchronized so that concurrent first calls create only
        // one set of SDK objects. CommonApplication.context must already be set, or the non-null
        // assertion throws.
        private var instance: JCRoom? = null

        /**
         * Creates the SDK objects once, from the application context.
         */
        @Synchronized
        fun get(): JCRoom = instance ?: JCRoom(CommonApplication.context!!).also { instance = it }
    }
}
