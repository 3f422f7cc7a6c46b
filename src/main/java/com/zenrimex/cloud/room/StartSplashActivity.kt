/*
 * Sets a light status bar and creates the JCRoom singleton early. It stores the app's version name
 * and code, then hands off to the shared SplashActivity with the room app name. It finishes itself
 * so it leaves no entry in the back stack.
 */
package com.zenrimex.cloud.room

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.zenrimex.cloud.juphooncommon.SplashActivity
import com.zenrimex.cloud.juphooncommon.helper.JCCommonConstants
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.zenrimex.cloud.room.helper.JCRoom
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class StartSplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        QMUIStatusBarHelper.setStatusBarLightMode(this)

        // Called only for its side effect of creating the instance.
        JCRoom.get()

        JCCommonUtils.saveVersionName("2.0")
        JCCommonUtils.saveVersionCode(202005201)

        SplashActivity.startActivity(this, JCCommonConstants.APP_NAME_ROOM)

        finish()
    }
}
