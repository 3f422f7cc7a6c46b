/*
 * Runs the room-joining screen: it asks for camera and microphone access, signs in through a chain
 * of bus events, and sends the typed room id and optional password to the media channel. A stored
 * login token starts an isUserLogin check. A failed check falls back to sendUserLogin with the
 * stored account and password. A successful HTTP login saves the account data and calls JCRoom's
 * tryLogin. Join results restore the join button. A logout or a failed HTTP login clears account
 * data and restarts the task at MainActivity. The bus registration made in onCreate is released in
 * onDestroy.
 */
package com.zenrimex.cloud.room

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.assent.Permission
import com.afollestad.assent.askForPermissions
import com.zenrimex.cloud.JCClient
import com.zenrimex.cloud.JCMediaChannel
import com.zenrimex.cloud.juphooncommon.MainActivity
import com.zenrimex.cloud.juphooncommon.SettingActivity
import com.zenrimex.cloud.juphooncommon.data.DataOperation
import com.zenrimex.cloud.juphooncommon.data.IsUserLoginData
import com.zenrimex.cloud.juphooncommon.data.UserLoginData
import com.zenrimex.cloud.juphooncommon.helper.JCCommon
import com.zenrimex.cloud.juphooncommon.helper.JCCommonConstants
import com.zenrimex.cloud.juphooncommon.helper.JCCommonEvent
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.zenrimex.cloud.juphooncommon.utils.CommonUtils
import com.zenrimex.cloud.room.helper.JCRoom
import com.zenrimex.cloud.room.helper.JCRoomEvent
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUILoadingView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Appended last to the sign input in sendUserLogin; changing it changes every sign the app sends.
 */
const val CONST_SECRET_KEY = "YOUR_SIGN_SECRET"

/**
 * Sends the account service's login, for this screen's userLogin and for the sign-in screen.
 * password is encode(password), as stored.
 */
fun sendUserLogin(account: String, password: String) {
    // Whole seconds, and the same timeStamp string goes into both the sign input and the bean, so
    // the two always match.
    val timeStamp = (System.currentTimeMillis()/1000).toString()
    // sign = encode(account + encode(password) + timestamp + secret)
    val signInput = account + password + timeStamp + CONST_SECRET_KEY
    val sign = CommonUtils.encode(signInput)
    // The bean carries only account, timestamp and sign, so the password reaches the request only
    // through the sign.
    val bean = UserLoginData(account, timeStamp, sign)
    DataOperation.get().userLogin(bean)
}

/**
 * The class is its own TextWatcher so that edits to the room id field toggle the join button; only
 * afterTextChanged does any work.
 */
class JoinActivity : AppCompatActivity(), TextWatcher {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.room_activity_join)
        // Registration happens before startLogin, so bus events answering those login calls can
        // reach this activity.
        EventBus.getDefault().register(this)
        askForPermissions(Permission.CAMERA, Permission.RECORD_AUDIO) { it.isAllGranted() }
        initView()
        startLogin()
        // The listener is attached after initView, so until the first edit the button keeps the
        // enabled state set by the layout.
        findViewById<EditText>(R.id.etRoomId).addTextChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume, because connectivity can change while another screen is in
        // front.
        updateNetTip()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        findViewById<TextView>(R.id.tvNickName).text = JCCommonUtils.getDisplayName()
    }

    private fun startLogin() {
        // The two checks below are independent: a stored token leads to autoLogin, and an already
        // finished HTTP login with the client not yet logged in retries the client login directly.
        if (!JCCommonUtils.getLoginToken().isNullOrEmpty()) {
            autoLogin()
        }
        // When alreadyHttpLogin is true, autoLogin sends nothing, so in that case this branch is
        // the only one that acts.
        if (DataOperation.alreadyHttpLogin && JCRoom.get().client.state != JCClient.STATE_LOGINED) {
            JCRoom.get().tryLogin()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JCRoomEvent) {
        // Event subtypes not listed here fall through with no effect.
        when (val e = event.event) {
            is JCRoomEvent.Login -> {
                // Only a failed client login shows a toast; success needs no action on this
                // screen.
                if (!e.result) {
                    Toast.makeText(this, "client login failed, reason = ${e.reason}", Toast.LENGTH_SHORT).show()
                }
            }
            is JCRoomEvent.Join -> {
                if (e.result) {
                    // On success the room screen opens and this activity stays beneath it on the
                    // back stack.
                    startActivity(Intent(this, RoomActivity::class.java))
                } else {
                    when(e.reason) {
                        // REASON_FULL and code 12 share the "full" message, a wrong password gets
                        // its own, and any other code the generic one.
                        JCMediaChannel.REASON_FULL, 12 -> Toast.makeText(this,
                                getString(R.string.room_join_channel_failed_full), Toast.LENGTH_SHORT).show()
                        JCMediaChannel.REASON_INVALID_PASSWORD -> Toast.makeText(this,
                                getString(R.string.room_join_channel_failed_invalid_password), Toast.LENGTH_SHORT).show()
                        else -> Toast.makeText(this,
                                getString(R.string.room_join_channel_failed), Toast.LENGTH_SHORT).show()
                    }
                }
                // Runs after both success and failure, undoing the button and loading swap that
                // onJoin made.
                findViewById<Button>(R.id.btnJoin).visibility = View.VISIBLE
                findViewById<QMUILoadingView>(R.id.vJoining).visibility = View.INVISIBLE
            }
            is JCRoomEvent.Logout -> {
                JCCommonUtils.clearAccountData()
                backToMainActivity()
            }
            is JCRoomEvent.NetChange -> {
                updateNetTip()
                // Retried on every network change, but autoLogin sends a request only while
                // alreadyHttpLogin is false.
                autoLogin()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JCCommonEvent) {
        when (val e = event.event) {
            is JCCommonEvent.IsUserLogin -> {
                // Only result true with response.result 0 keeps the token. For example, result
                // true with response.result 1, or a null response, triggers a full password login
                // instead.
                if (!e.result ||e.response?.result != 0) {
                    userLogin()
                } else {
                    JCRoom.get().tryLogin()
                }
            }
            is JCCommonEvent.UserLogin -> {
                // A transport failure and a nonzero server result both clear the account and
                // return to MainActivity; only the second shows the server's own message.
                if (!e.result) {
                    Toast.makeText(this, getString(R.string.room_http_error), Toast.LENGTH_SHORT).show()
                    JCCommonUtils.clearAccountData()
                    backToMainActivity()
                } else if (e.response?.result != 0) {
                    Toast.makeText(this, e.response?.message, Toast.LENGTH_SHORT).show()
                    JCCommonUtils.clearAccountData()
                    backToMainActivity()
                } else {
                    // Re-saves the stored account and password together with the fresh token,
                    // nickname and serverUid; getAccount and getPassword must be non-null here.
                    JCCommonUtils.saveAccountData(e.response!!.login_token, JCCommonUtils.getAccount()!!,
                            JCCommonUtils.getPassword()!!, e.response!!.nickname, e.response!!.serverUid)
                    JCRoom.get().tryLogin()
                }
            }
            is JCCommonEvent.CommonChangeDisplayName -> {
                changeDisplayName()
            }
            is JCCommonEvent.CommonLogout -> {
                // Account data is cleared and the screen left only when logout returns true;
                // otherwise nothing changes.
                if (JCRoom.get().client.logout()) {
                    JCCommonUtils.clearAccountData()
                    backToMainActivity()
                }
            }
        }
    }

    fun onJoin(@Suppress("UNUSED_PARAMETER") view: View) {
        if (!JCCommon.get().net!!.hasNet()) {
            Toast.makeText(this, getString(R.string.room_no_net), Toast.LENGTH_SHORT).show()
            return
        }

        val userInput = findViewById<EditText>(R.id.etRoomId).text.toString()
        val userPasswordInput = findViewById<EditText>(R.id.etRoomPassword).text.toString()
        // An empty room id returns silently; afterTextChanged normally keeps the button disabled
        // in that case.
        if (userInput.isEmpty()) {
            return
        }

        // Because these are set before join is called, every join from this screen starts with
        // audio and video upload and audio output switched on.
        JCRoom.get().mediaChannel.enableUploadAudioStream(true)
        JCRoom.get().mediaChannel.enableUploadVideoStream(true)
        JCRoom.get().mediaChannel.enableAudioOutput(true)

        val joinParam = JCMediaChannel.JoinParam()
        // An empty password field leaves JoinParam's password at its default.
        if (userPasswordInput.isNotEmpty()) {
            joinParam.password = userPasswordInput
        }
        joinParam.maxResolution = JCCommonUtils.getResolution()
        joinParam.framerate = JCCommonUtils.getFramerate()
        // For example, input "1234" joins the channel named ROOMID_PREFIX_ROOM followed by "1234".
        val ret = JCRoom.get().mediaChannel.join(JCCommonConstants.ROOMID_PREFIX_ROOM + userInput, joinParam)
        // A true return hides the button and shows the loading view until a JCRoomEvent.Join
        // arrives; false shows the generic failure at once.
        if (ret) {
            findViewById<Button>(R.id.btnJoin).visibility = View.INVISIBLE
            findViewById<QMUILoadingView>(R.id.vJoining).visibility = View.VISIBLE
        } else {
            Toast.makeText(this, getString(R.string.room_join_channel_failed), Toast.LENGTH_SHORT).show()
        }
    }

    fun onSetting(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(this, SettingActivity::class.java))
    }

    private fun updateNetTip() {
        if (JCCommon.get().net!!.hasNet()) {
            findViewById<TextView>(R.id.tvNetTip).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.tvNetTip).visibility = View.VISIBLE
        }
    }

    private fun autoLogin() {
        // Both the stored account and the stored login token must be non-null, or the !! throws.
        val bean = IsUserLoginData(JCCommonUtils.getAccount()!!, JCCommonUtils.getLoginToken()!!)
        if (!DataOperation.alreadyHttpLogin) {
            DataOperation.get().isUserLogin(bean)
        }
    }

    override fun afterTextChanged(s: Editable?) {
        val btnJoin = findViewById<Button>(R.id.btnJoin)
        // Reads the field directly rather than s; empty or null text disables joining.
        btnJoin.isEnabled = !findViewById<EditText>(R.id.etRoomId).text.isNullOrEmpty()
    }

    private fun backToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the task, so Back cannot return to this
        // screen; finish ends this instance as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun userLogin() {
        // The password is passed exactly as stored, which is the encoded form that sendUserLogin
        // expects.
        sendUserLogin(JCCommonUtils.getAccount()!!, JCCommonUtils.getPassword()!!)
    }

    private fun changeDisplayName() {
        // Needs both network and a logged-in client; otherwise the label keeps the old name.
        if (JCRoom.get().net.hasNet() && JCRoom.get().client.state == JCClient.STATE_LOGINED) {
            JCRoom.get().client.setDisplayName(JCCommonUtils.getDisplayName())
            // The label is read back from the client, not from the stored setting, so it shows
            // what the client actually holds.
            findViewById<TextView>(R.id.tvNickName).text = JCRoom.get().client.displayName
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
