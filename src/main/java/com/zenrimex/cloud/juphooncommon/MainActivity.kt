/*
 * Signs a user in. onLogin checks the phone length and the password length, hashes the password
 * and sends the login request. The reply comes back on EventBus as a UserLogin event: on success
 * the handler stores the account and opens the app's home screen, and on failure it shows a toast.
 * The account and the hashed password are kept in fields between the two steps, so the handler
 * saves exactly what was sent.
 */
package com.zenrimex.cloud.juphooncommon

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrimex.cloud.juphooncommon.helper.JCCommonEvent
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.zenrimex.cloud.juphooncommon.utils.CommonUtils
import com.zenrimex.cloud.room.UIHelper
import com.zenrimex.cloud.room.sendUserLogin
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Signs in with a phone number and a password.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Kept from onLogin so the reply handler stores the account that was actually sent, even if
     * the field has been edited since.
     */
    private var account = ""
    /** The MD5 of the password typed in: what the sign uses and what is stored. */
    private var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_main)
        // Registered for the whole life of the screen; a reply that arrives after onDestroy is not
        // delivered here.
        EventBus.getDefault().register(this)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun onLogin(@Suppress("UNUSED_PARAMETER") view: View) {
        account = findViewById<EditText>(R.id.etAccount).text.toString().trim()
        // Unlike the account, the password is not trimmed.
        val typed = findViewById<EditText>(R.id.etPassword).text.toString()
        if (account.length != UIHelper.PHONE_LENGTH) {
            Toast.makeText(this, getString(R.string.common_phone_invalid), Toast.LENGTH_SHORT).show()
        } else if (typed.length < UIHelper.PASSWORD_MIN_LENGTH) {
            Toast.makeText(this, getString(R.string.common_password_too_short), Toast.LENGTH_SHORT).show()
        } else {
            password = CommonUtils.encode(typed)
            sendUserLogin(account, password)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JCCommonEvent) {
        // Any other kind of common event is ignored.
        val e = event.event as? JCCommonEvent.UserLogin ?: return
        val response = e.response
        // After a transport failure the response is null, so that case also takes the else branch
        // and shows the generic HTTP error.
        if (response?.result == 0) {
            JCCommonUtils.saveAccountData(response.login_token, account, password, response.nickname, response.serverUid)
            startActivity(SplashActivity.homeIntent(this))
            // Finished so that Back does not return to the sign-in screen.
            finish()
        } else {
            Toast.makeText(this, response?.message ?: getString(R.string.common_http_error), Toast.LENGTH_SHORT).show()
        }
    }
}
