/*
 * Works out a grid of video cells for up to sixteen views and a request-size tier from a cell's
 * width. It also saves and reads login, SMS-code, room video and version values in the app's
 * default SharedPreferences. Each getter and setter opens the preferences again through
 * CommonApplication.context, so that context must be usable before any of them runs. Writes use
 * apply(), so a later read in the same process sees the value at once, while the disk write
 * happens in the background. clearAccountData and saveAccountData both write the same five login
 * keys.
 */
package com.zenrimex.cloud.juphooncommon.helper

import android.preference.PreferenceManager

import com.zenrimex.cloud.juphooncommon.CommonApplication

object JCCommonUtils {
    /**
     * These strings are the keys for stored values, so renaming one leaves any value already saved
     * under the old key unreadable.
     */
    private const val Common_ACCOUNT = "CommonAccount"
    private const val Common_PASSWORD = "CommonPassword"
    private const val Common_DISPLAYNAME = "CommonDisplayName"
    private const val Common_LOGIN_TOKEN = "CommonLoginToken"
    private const val Common_SERVERUID = "CommonServerUid"
    private const val ROOM_RESOLUTION = "RoomResolution"
    private const val ROOM_FRAMERATE = "RoomFramerate"

    private const val Common_SEND_REGISTER_SMS_CODE_ACCOUNT = "CommonSendRegisterSmsCodeAccount"
    private const val Common_SEND_REGISTER_SMS_CODE_TIME = "CommonSendRegisterSmsCodeTime"
    private const val Common_REGISTER_TOKEN = "CommonRegisterToken"

    private const val Common_SEND_RESET_SMS_CODE_ACCOUNT = "CommonSendResetSmsCodeAccount"
    private const val Common_SEND_RESET_SMS_CODE_TIME = "CommonSendResetSmsCodeTime"
    private const val Common_RESET_TOKEN = "CommonResetToken"

    private const val Common_VERSION_NAME = "CommonVersionName"
    private const val Common_VERSION_CODE = "CommonVersionCode"


    /**
     * One cell's rectangle, with its origin at the top left, in the same units as the width and
     * height passed to caclSubViewRect.
     */
    data class SubViewRect(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int
    )

    /**
     * Returns row times column cells in row-major order, which can be more cells than totalNum (3
     * views give 2 columns and 2 rows, so 4 cells). It returns an empty list when totalNum is
     * below 1 or above 16.
     */
    fun caclSubViewRect(width: Int, height: Int, totalNum: Int): List<SubViewRect> {
        val subViewRectLis = ArrayList<SubViewRect>()
        val row: Int
        val column: Int
        val subViewWidth: Int
        val subViewHeight: Int
        if (totalNum < 1) {
            return subViewRectLis
        } else if (totalNum == 1) {
            column = 1
            row = 1
        } else if (totalNum == 2) {
            // Two views stack vertically, so each cell is full width and half height.
            column = 1
            row = 2
        } else if (totalNum <= 6) {
            column = 2
            // Dividing (totalNum + 1) by 2 rounds up, so 5 views give 3 rows and 6 cells.
            row = (totalNum + 1) / 2
        } else if (totalNum <= 12) {
            column = 3
            // Row count rounds up here too, e.g. totalNum 7 gives (7 + 2) / 3 = 3 rows, so 9
            // cells.
            row = (totalNum + 2) / 3
        } else if (totalNum <= 16) {
            column = 4
            // Rounds up to whole rows, so 13 views give (13 + 3) / 4 = 4 rows and 16 cells.
            row = (totalNum + 3) / 4
        } else {
            // 不支持超过4x4的显示
            return subViewRectLis
        }

        /**
         * Integer division drops the remainder, so the cells can leave a strip unused at the right
         * or bottom: width 1000 with 3 columns gives 333 per cell, covering 999.
         */
        subViewWidth = width / column
        subViewHeight = height / row
        for (j in 0 until row) {
            for (k in 0 until column) {
                // k steps along columns to set x, and j steps down rows to set y.
                subViewRectLis.add(SubViewRect(k * subViewWidth, j * subViewHeight, subViewWidth, subViewHeight))
            }
        }

        return subViewRectLis
    }

    /**
     * Maps a cell width to tier 2, 3 or 4: a width of 360 or less gives 2, 361 to 720 gives 3, and
     * anything wider gives 4.
     */
    fun caclRequestVideoSize(rect: SubViewRect): Int {
        if (rect.width <= 360) return 2
        if (rect.width <= 720) return 3

        return 4
    }

    fun saveAccount(account: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_ACCOUNT, account).apply()
    }

    fun getAccount(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        // Returns "" when nothing was saved, so callers cannot tell a missing account from a
        // cleared one.
        return sp.getString(Common_ACCOUNT, "")
    }

    // Callers store encode(password), which the login sign needs, and never the clear text.
    fun savePassword(password: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_PASSWORD, password).apply()
    }

    fun getPassword(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        return sp.getString(Common_PASSWORD, "")
    }

    fun saveDisplayName(displayName: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_DISPLAYNAME, displayName).apply()
    }

    fun getDisplayName(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        return sp.getString(Common_DISPLAYNAME, "")
    }

    fun saveLoginToken(loginToken: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_LOGIN_TOKEN, loginToken).apply()
    }

    fun getLoginToken(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        // Defaults to null, unlike the account getter. After clearAccountData, though, this
        // returns "" and not null.
        return sp.getString(Common_LOGIN_TOKEN, null)
    }

    fun saveServerUid(serverUid: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_SERVERUID, serverUid).apply()
    }

    fun getServerUid(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        return sp.getString(Common_SERVERUID, "")
    }

    /**
     * 保存配置的分辨率
     */
    fun saveResolution(resolution: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putInt(ROOM_RESOLUTION, resolution).apply()
    }

    fun getResolution(): Int {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        // Gives 1 if no resolution was ever saved.
        return sp.getInt(ROOM_RESOLUTION, 1)
    }
    /**
     * 保存配置的帧率
     */
    fun saveFramerate(framerate: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putInt(ROOM_FRAMERATE, framerate).apply()
    }

    fun getFramerate(): Int {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        // Gives 24 if no frame rate was ever saved.
        return sp.getInt(ROOM_FRAMERATE, 24)
    }

    fun saveSendRegisterSmsCodeAccount(account: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_SEND_REGISTER_SMS_CODE_ACCOUNT, account).apply()
    }

    fun getSendRegisterSmsCodeAccount(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        // Returns null until an account has been saved for the register SMS flow.
        return sp.getString(Common_SEND_REGISTER_SMS_CODE_ACCOUNT, null)
    }

    fun saveSendRegisterSmsCodeTime(time: Long) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putLong(Common_SEND_REGISTER_SMS_CODE_TIME, time).apply()
    }

    fun getSendRegisterSmsCodeTime(): Long {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        // Returns 0L if no send time was stored, and a caller comparing against it must treat 0 as
        // never sent.
        return sp.getLong(Common_SEND_REGISTER_SMS_CODE_TIME, 0L)
    }

    fun saveRegisterToken(registerToken: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_REGISTER_TOKEN, registerToken).apply()
    }

    fun getRegisterToken(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        return sp.getString(Common_REGISTER_TOKEN, null)
    }
    /**
     * Uses separate keys from the register SMS values, so the reset and register flows track their
     * account, time and token independently.
     */
    fun saveSendResetSmsCodeAccount(account: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_SEND_RESET_SMS_CODE_ACCOUNT, account).apply()
    }

    fun getSendResetSmsCodeAccount(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        return sp.getString(Common_SEND_RESET_SMS_CODE_ACCOUNT, null)
    }

    fun saveSendResetSmsCodeTime(time: Long) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putLong(Common_SEND_RESET_SMS_CODE_TIME, time).apply()
    }

    fun getSendResetSmsCodeTime(): Long {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        return sp.getLong(Common_SEND_RESET_SMS_CODE_TIME, 0L)
    }

    fun saveResetToken(resetToken: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_RESET_TOKEN, resetToken).apply()
    }

    fun getResetToken(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        return sp.getString(Common_RESET_TOKEN, null)
    }

    fun saveVersionName(versionName: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putString(Common_VERSION_NAME, versionName).apply()
    }

    fun getVersionName(): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        // Returns null until a version name has been saved.
        return sp.getString(Common_VERSION_NAME, null)
    }

    fun saveVersionCode(versionCode: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        sp.edit().putInt(Common_VERSION_CODE, versionCode).apply()
    }

    fun getVersionCode(): Int? {
        val sp = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
        // getInt never yields null here, so despite the Int? type an unsaved value reads as 0.
        return sp.getInt(Common_VERSION_CODE, 0)
    }

    /**
     * 登录相关的数据清空
     */
    fun clearAccountData() {
        // Writes empty strings and leaves the keys in place, so the getters return "" afterwards,
        // including getLoginToken, whose own default is null.
        saveLoginToken("")
        saveAccount("")
        savePassword("")
        saveDisplayName("")
        saveServerUid("")
    }

    /**
     * Writes the same five keys that clearAccountData empties, in the same order. Each write is
     * its own apply, so the five are not saved as one atomic change.
     */
    fun saveAccountData(
        loginToken: String,
        account: String,
        password: String,
        displayName: String,
        serverUid: String
    ) {
        saveLoginToken(loginToken)
        saveAccount(account)
        savePassword(password)
        saveDisplayName(displayName)
        saveServerUid(serverUid)
    }
}
