/*
 * Robolectric tests of the user flow across screens: splash routing, sign-in, the join screen's
 * automatic login, settings and logout. Screens are driven by calling their click handlers
 * directly and by following the intents they start. waitFor polls until the asynchronous service
 * or SDK replies have taken effect.
 */
package com.zenrimex.cloud.room

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.zenrimex.cloud.JCClient
import com.zenrimex.cloud.juphooncommon.CommonApplication
import com.zenrimex.cloud.juphooncommon.MainActivity
import com.zenrimex.cloud.juphooncommon.SettingActivity
import com.zenrimex.cloud.juphooncommon.SplashActivity
import com.zenrimex.cloud.juphooncommon.data.DataOperation
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.zenrimex.cloud.juphooncommon.utils.CommonUtils
import com.zenrimex.cloud.room.helper.JCRoom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppFlowTest : TestSupport() {

    private fun splashOpens(): Intent {
        // StartSplashActivity starts the splash for the Room app; the intent it starts is then
        // built into a real SplashActivity.
        val start = Robolectric.buildActivity(StartSplashActivity::class.java).setup().get()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        assertEquals("Room", splash.findViewById<TextView>(R.id.tvAppName).text.toString())
        // Advancing the main looper by SHOW_MILLIS runs the delayed routing.
        ShadowLooper.idleMainLooper(SplashActivity.SHOW_MILLIS, TimeUnit.MILLISECONDS)
        return shadowOf(splash).nextStartedActivity
    }

    private fun app() = CommonApplication.context!!

    /** The activity that Android starts for the intent. */
    private fun component(intent: Intent) = intent.resolveActivity(app().packageManager).className

    @Test
    fun startOpensSignInWithoutTokenAndJoinScreenWithOne() {
        // No token is stored yet, so the splash opens sign-in.
        assertEquals(MainActivity::class.java.name, component(splashOpens()))
        storeAccount("token")
        // With a token stored, homeIntent's action resolves to the join screen.
        assertEquals(JoinActivity::class.java.name, component(splashOpens()))
        assertEquals("2.0", JCCommonUtils.getVersionName())
    }

    private fun signIn(phone: String, password: String): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.etAccount).setText(phone)
        main.findViewById<EditText>(R.id.etPassword).setText(password)
        // The handler ignores its view, so any view will do.
        main.onLogin(main.findViewById(R.id.etAccount))
        return main
    }

    @Test
    fun signInChecksInputThenAsksTheService() {
        // A seven-digit number fails the length check before any request is sent.
        signIn("1380000", PASSWORD)
        assertEquals(app().getString(R.string.common_phone_invalid), toast())
        // A five-character password is rejected as too short.
        signIn(PHONE, "12345")
        assertEquals(app().getString(R.string.common_password_too_short), toast())
        // A wrong password reaches the service; its message becomes the toast and no token is
        // stored.
        signIn(PHONE, "wrongpw")
        waitFor("refusal") { toast() == "wrong account or password" }
        assertNull(JCCommonUtils.getLoginToken())
        val main = signIn(PHONE, PASSWORD)
        // On success, the sign-in screen starts the home screen and then finishes.
        waitFor("home screen") { main.isFinishing }
        assertEquals(JoinActivity::class.java.name, component(shadowOf(main).nextStartedActivity))
        assertEquals(PHONE, JCCommonUtils.getAccount())
        // The stored password is the MD5 hash, not the typed text.
        assertEquals(CommonUtils.encode(PASSWORD), JCCommonUtils.getPassword())
        assertEquals("Alice", JCCommonUtils.getDisplayName())
    }

    /** The join screen, after the SDK objects that the launcher creates first. */
    private fun join(): ActivityController<JoinActivity> {
        JCRoom.get()
        return Robolectric.buildActivity(JoinActivity::class.java).setup()
    }

    @Test
    fun autoLoginWithStaleTokenFallsBackToPasswordAndLogsTheClientIn() {
        // The stale token makes the join screen fall back to the stored password, which the
        // service accepts.
        storeAccount("stale")
        val join = join().get()
        waitFor("client login") { JCRoom.get().client.state == JCClient.STATE_LOGINED }
        // The client's user id carries the room prefix.
        assertEquals("room_$PHONE", JCRoom.get().client.userId)
        assertEquals("Alice", join.findViewById<TextView>(R.id.tvNickName).text.toString())
        // The network tip stays hidden while the device is online.
        assertEquals(View.INVISIBLE, join.findViewById<View>(R.id.tvNetTip).visibility)
    }

    @Test
    fun autoLoginRefusedOrUnreachableClearsTheAccount() {
        // With a wrong stored password the fallback fails as well, so the account is cleared and
        // sign-in opens.
        storeAccount("stale", password = "changed")
        val join = join().get()
        waitFor("back to sign-in") { join.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(join).nextStartedActivity.component!!.className)
        assertEquals("", JCCommonUtils.getAccount())

        storeAccount("stale")
        // With the service stopped, the join screen shows its HTTP error and closes.
        server.stop()
        val again = join().get()
        waitFor("http error") { again.isFinishing }
        assertEquals(app().getString(R.string.room_http_error), toast())
    }

    @Test
    fun failedClientLoginShowsItsReason() {
        storeAccount("token")
        // Marks the service login as done, so the join screen goes straight to the client login.
        DataOperation.alreadyHttpLogin = true
        JCRoom.get()
        // Losing the network makes that login fail with REASON_NETWORK, which is shown in the
        // toast.
        loseNetwork()
        val join = join().get()
        waitFor("login failure") { toast() == "client login failed, reason = ${JCClient.REASON_NETWORK}" }
        assertEquals(View.VISIBLE, join.findViewById<View>(R.id.tvNetTip).visibility)
    }

    @Test
    fun settingsRenameTheClientAndChooseVideoThenLogOut() {
        storeAccount("stale")
        val join = join().get()
        waitFor("client login") { JCRoom.get().client.state == JCClient.STATE_LOGINED }
        join.onSetting(join.findViewById(R.id.tvNickName))
        // The settings screen is built from the intent the join screen started.
        val setting = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(join).nextStartedActivity).setup().get()
        setting.findViewById<EditText>(R.id.etNickName).setText("Bob")
        setting.onChangeNickName(setting.findViewById(R.id.etNickName))
        // After a successful rename, both the join screen and the client show the new name.
        waitFor("rename") { join.findViewById<TextView>(R.id.tvNickName).text.toString() == "Bob" }
        assertEquals("Bob", JCRoom.get().client.displayName)

        // Checking a button fires the group's listener, which saves that button's value.
        fun choose(group: Int, label: String) {
            val g = setting.findViewById<RadioGroup>(group)
            (0 until g.childCount).map { g.getChildAt(it) as RadioButton }.first { it.text == label }.isChecked = true
        }
        choose(R.id.rgResolution, "1080P")
        choose(R.id.rgFramerate, "30")
        // 1080P is stored as its index, 2.
        assertEquals(2, JCCommonUtils.getResolution())
        assertEquals(30, JCCommonUtils.getFramerate())

        // Logout sets the client to idle, clears the token and sends the join screen back to
        // sign-in.
        setting.onLogout(setting.findViewById(R.id.etNickName))
        assertEquals(JCClient.STATE_IDLE, JCRoom.get().client.state)
        assertEquals("", JCCommonUtils.getLoginToken())
        assertEquals(MainActivity::class.java.name, shadowOf(join).nextStartedActivity.component!!.className)
    }

    @Test
    fun networkLossShowsTheTipAndClientLogoutLeavesForSignIn() {
        storeAccount("stale")
        val join = join().get()
        waitFor("client login") { JCRoom.get().client.state == JCClient.STATE_LOGINED }
        loseNetwork()
        // Lets the main looper deliver the network change before the tip is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, join.findViewById<View>(R.id.tvNetTip).visibility)

        // A client logout clears the account and closes the join screen.
        JCRoom.get().client.logout()
        waitFor("sign-in screen") { join.isFinishing }
        assertEquals("", JCCommonUtils.getAccount())
    }
}
