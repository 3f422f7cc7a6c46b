/*
 * Shows a title for SHOW_MILLIS. It then opens the sign-in screen when no login token is stored,
 * and the app's home screen otherwise. The app name lives in the companion, so the splash must be
 * opened through startActivity rather than a bare intent; only then do the title and homeIntent's
 * action name the right app.
 */
package com.zenrimex.cloud.juphooncommon

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

/**
 * Shows the app's name, then opens its home screen when a login token is stored, else the
 * sign-in screen.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_splash)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        findViewById<TextView>(R.id.tvAppName).text = appName
        Handler(Looper.getMainLooper()).postDelayed({
            // isNullOrEmpty covers both a token that was never stored (null) and one cleared on
            // logout (empty).
            startActivity(if (JCCommonUtils.getLoginToken().isNullOrEmpty())
                Intent(this, MainActivity::class.java) else homeIntent(this))
            finish()
        }, SHOW_MILLIS)
    }

    companion object {
        const val SHOW_MILLIS = 1000L

        /** The app that showed the splash, e.g. "Room". */
        private var appName = ""

        fun startActivity(context: Context, appName: String) {
            // Stored before the launch so that onCreate and homeIntent can read it; it keeps its
            // value until the next call.
            this.appName = appName
            context.startActivity(Intent(context, SplashActivity::class.java))
        }

        /**
         * The app's home screen: the activity that declares the action named after the app.
         */
        fun homeIntent(context: Context): Intent =
            Intent("com.zenrimex.cloud.juphooncommon.$appName").setPackage(context.packageName)
    }
}
