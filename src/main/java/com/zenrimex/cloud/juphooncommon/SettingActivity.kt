/*
 * Lets a signed-in user rename themselves, pick the video settings and log out. The two radio
 * groups are built at runtime from resource arrays, and each button is tagged with the value it
 * saves; checking a button writes that value at once. A rename is sent to the service. It is
 * stored locally and announced with CommonChangeDisplayName only when the ChangedNickName reply
 * reports success. Logout is only announced on EventBus, and its subscribers do the work.
 */
package com.zenrimex.cloud.juphooncommon

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrimex.cloud.juphooncommon.data.ChangeNickNameData
import com.zenrimex.cloud.juphooncommon.data.DataOperation
import com.zenrimex.cloud.juphooncommon.helper.JCCommonEvent
import com.zenrimex.cloud.juphooncommon.helper.JCCommonUtils
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Changes the nickname, the room's resolution and frame rate, and logs out.
 */
class SettingActivity : AppCompatActivity() {

    /**
     * The name sent by onChangeNickName, kept so the reply handler saves that same value.
     */
    private var nickName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_setting)
        EventBus.getDefault().register(this)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        findViewById<EditText>(R.id.etNickName).setText(JCCommonUtils.getDisplayName())
        val resolutions = resources.getStringArray(R.array.common_resolutions)
        // A resolution is saved as its index in the list.
        addChoices(R.id.rgResolution, resolutions.toList(), resolutions.indices.toList(), JCCommonUtils.getResolution()) {
            JCCommonUtils.saveResolution(it)
        }
        val framerates = resources.getIntArray(R.array.common_framerates).toList()
        // Unlike resolutions, a frame rate is saved as the number itself, so choosing 30 stores
        // 30.
        addChoices(R.id.rgFramerate, framerates.map { it.toString() }, framerates, JCCommonUtils.getFramerate()) {
            JCCommonUtils.saveFramerate(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * labels and values are parallel lists. The button whose value equals current is checked, and
     * when no value matches, no button is checked.
     */
    private fun addChoices(groupId: Int, labels: List<String>, values: List<Int>, current: Int, save: (Int) -> Unit) {
        val group = findViewById<RadioGroup>(groupId)
        labels.forEachIndexed { i, label ->
            val button = RadioButton(this)
            button.id = View.generateViewId()
            button.text = label
            button.tag = values[i]
            group.addView(button)
            if (values[i] == current) group.check(button.id)
        }
        // The listener is attached only after the stored choice has been checked, so restoring
        // that choice does not save it again.
        group.setOnCheckedChangeListener { g, id -> save(g.findViewById<View>(id).tag as Int) }
    }

    fun onChangeNickName(@Suppress("UNUSED_PARAMETER") view: View) {
        nickName = findViewById<EditText>(R.id.etNickName).text.toString().trim()
        // A blank name is ignored and no message is shown.
        if (nickName.isNotEmpty()) {
            // Needs a stored account and a stored login token; both are asserted non-null.
            DataOperation.get().changeNickName(
                ChangeNickNameData(JCCommonUtils.getAccount()!!, JCCommonUtils.getLoginToken()!!, nickName))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JCCommonEvent) {
        val e = event.event as? JCCommonEvent.ChangedNickName ?: return
        if (e.response?.result == 0) {
            JCCommonUtils.saveDisplayName(nickName)
            // Posted only after the name is saved, so subscribers that read the stored name see
            // the new one.
            EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.CommonChangeDisplayName))
            Toast.makeText(this, getString(R.string.common_nickname_changed), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, e.response?.message ?: getString(R.string.common_http_error), Toast.LENGTH_SHORT).show()
        }
    }

    fun onLogout(@Suppress("UNUSED_PARAMETER") view: View) {
        EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.CommonLogout))
        finish()
    }
}
