/*
 * Sends account requests as JSON POSTs to one HTTP service through a shared Volley queue. These
 * cover registration tokens, SMS codes, registration, login and login checks, password and
 * nickname changes, password reset tokens, and server uid update and batch lookup. Each public
 * method first checks connectivity through JCCommon. Without a network it shows a toast and
 * returns false; otherwise it queues the request and returns true before any reply arrives.
 * Replies come back on Volley's callbacks: all but the batch lookup map the reply to a
 * ResponseBean and post a JCCommonEvent on the default EventBus, while the batch lookup stores
 * contacts through CommonDatabase and answers a callback.
 */
package com.zenrimex.cloud.juphooncommon.data

import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.zenrimex.cloud.juphooncommon.CommonApplication
import com.zenrimex.cloud.juphooncommon.R
import com.zenrimex.cloud.juphooncommon.database.CommonContactData
import com.zenrimex.cloud.juphooncommon.database.CommonDatabase
import com.zenrimex.cloud.juphooncommon.helper.JCCommon
import com.zenrimex.cloud.juphooncommon.helper.JCCommonEvent
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray

/**
 * get() hands out one shared instance, but the constructor is public, and every direct
 * construction builds another request queue of its own.
 */
class DataOperation {

    /**
     * Built from the application context once per instance. Every request in this class goes
     * through this queue. Where the system property "juphooncommon.address" is set, it stands in
     * each url for publicAddress.
     */
    private var mRequestQueue: RequestQueue? = Volley.newRequestQueue(CommonApplication.context,
            HurlStack { url -> url.replace(publicAddress, System.getProperty("juphooncommon.address") ?: publicAddress) })

    /**
     * Holds the endpoint urls, the shared instance and the login flag, so they are shared by every
     * caller in the process.
     */
    companion object {


        private const val TAG = "DataOperation"

        // Every endpoint below is this base followed by an a= action parameter. The HurlStack
        // rewrite on mRequestQueue matches on this exact prefix, so a url built any other way is
        // sent unchanged.
        private const val publicAddress = "https://service.example/cloud_jc/cn/message/?"

        //获取注册token
        private const val getRegisterTokenUrl = publicAddress + "a=JC_get_register_token"

        //发送验证码
        private const val sendSmsCodeUrl = publicAddress + "a=JC_send_smscode"

        //注册用户
        private const val registerUserUrl = publicAddress + "a=JC_register_user"

        //用户登录
        private const val userLoginUrl = publicAddress + "a=JC_user_login"

        // Endpoint for isUserLogin; like the userLogin endpoint, a result of 0 from it sets
        // alreadyHttpLogin.
        private const val isUserLoginUrl = publicAddress + "a=JC_is_user_login"


        //修改密码
        private const val changePasswordUrl = publicAddress + "a=JC_change_password"

        //修改昵称
        private const val changeNickNameUrl = publicAddress + "a=JC_change_nickname"

        //重设密码
        private const val resetPasswordUrl = publicAddress + "a=JC_reset_password"

        //获取重设密码的Token
        private const val getResetPasswordUrl = publicAddress + "a=JC_get_reset_token"

        //更新serverUid
        private const val updateServerUidUrl = publicAddress + "a=JC_update_server_uid"

        //批量查询serverUid
        private const val batchQueryServerUidUrl = publicAddress + "a=JC_batch_query_server_uid"

        //签名用的公匙
        const val macCheckSignPublicKey = "YOUR_MAC_SIGN_KEY"


        // Set to true by the userLogin and isUserLogin listeners when the reply's result is 0.
        // Nothing in this class sets it back to false, so it stays true for the rest of the
        // process unless other code clears it.
        var alreadyHttpLogin = false


        // Created lazily on the first get() call and then reused for the life of the process.
        private var instance: DataOperation? = null

        // The lock makes the null check and the assignment one step, so two threads calling at
        // once cannot each build an instance with its own queue.
        @Synchronized
        fun get(): DataOperation {
            if (instance == null) {
                instance = DataOperation()
            }
            return instance!!
        }

    }




    /**
     * 获取注册token
     */
    fun getRegisterToken(getRegisterData: GetRegisterTokenData): Boolean {

        // net is dereferenced with !!, so JCCommon must have its net set before any method here is
        // called, or the call throws a NullPointerException instead of returning false.
        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            // false means nothing was queued and no GetRegisterToken event will follow, so a
            // caller waiting on EventBus must act on this return value itself.
            return false
        }

        // Gson turns the data object into the request body, so its field names (or serialized
        // names) are the keys the server receives.
        val getRegisterTokenRequest = JsonObjectRequest(Request.Method.POST,
                getRegisterTokenUrl,
                Gson().toJson(getRegisterData),
                Response.Listener { jsonObject ->

                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    // A reply, refusal or not, posts the event with true; a non-zero result is
                    // found in responseBean.result. A Volley error posts it with false and no
                    // response.
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.GetRegisterToken(true, responseBean)))

                    Log.d(TAG, "getRegisterToken:" + jsonObject)
                },
                Response.ErrorListener { volleyError ->
                    Log.e(TAG, "getRegisterToken:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.GetRegisterToken(false, null)))
                })

        // The request runs on Volley's own threads; this method returns before the listener or
        // error listener runs.
        mRequestQueue?.add(getRegisterTokenRequest)

        // true only means the request was queued; the outcome arrives later as the posted event.
        return true
    }


    /**
     * 发送验证码
     */
    fun sendSmsCode(sendSmsCodeData: SendSmsCodeData): Boolean {

        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            return false
        }

        // Same shape as getRegisterToken: a reply with any result posts SendSmsCode with true, and
        // only a Volley error posts false with a null response.
        val sendSmsCodeRequest = JsonObjectRequest(Request.Method.POST, sendSmsCodeUrl, Gson().toJson(sendSmsCodeData),
                Response.Listener { jsonObject ->

                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.SendSmsCode(true, responseBean)))

                    Log.d(TAG, "sendSmsCode:" + jsonObject)
                },
                Response.ErrorListener { volleyError ->
                    Log.e(TAG, "sendSmsCode:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.SendSmsCode(false, null)))
                })

        mRequestQueue?.add(sendSmsCodeRequest)


        return true

    }


    /**
     * 注册用户
     */
    fun registerUser(checkAndRegisterData: CheckAndRegisterData): Boolean {

        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            return false
        }

        // The body is serialized before the request is built; the request sends this string as it
        // is.
        val dataJstring: String = Gson().toJson(checkAndRegisterData)

        val registerUserRequest = JsonObjectRequest(Request.Method.POST, registerUserUrl,
                dataJstring,
                Response.Listener { jsonObject ->

                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    // The RegisterUser event carries the raw ResponseBean; this class stores
                    // nothing about the new user.
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.RegisterUser(true, responseBean)))

                    Log.d(TAG, "registerUser:" + jsonObject)

                },
                Response.ErrorListener { volleyError ->
                    Log.e(TAG, "registerUser:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.RegisterUser(false, null)))
                })

        mRequestQueue?.add(registerUserRequest)

        return true

    }


    //用户登录

    fun userLogin(userLoginData: UserLoginData): Boolean {

        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            return false
        }

        val userLoginRequest = JsonObjectRequest(Request.Method.POST, userLoginUrl,
                Gson().toJson(userLoginData),
                Response.Listener { jsonObject ->

                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    // The event is posted before alreadyHttpLogin is set, so a subscriber
                    // delivered on the posting thread, EventBus's default mode, still sees the old
                    // flag value while handling UserLogin.
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.UserLogin(true, responseBean)))

                    // Success is a numeric result of 0. A reply with result 0 sets the flag; a
                    // reply with result 1 posts the same event with true but leaves the flag as it
                    // was.
                    if (responseBean.result == 0)
                        alreadyHttpLogin = true

                    Log.d(TAG, "userLogin:" + jsonObject)

                }, Response.ErrorListener { volleyError ->
                    Log.e(TAG, "userLogin:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.UserLogin(false, null)))
                })

        mRequestQueue?.add(userLoginRequest)

        return true
    }

    /**
     * Posts isUserLoginData to the login-check endpoint and reports through an IsUserLogin event;
     * a result of 0 marks the app logged in exactly as userLogin does, so either call can set the
     * flag.
     */
    fun isUserLogin(isUserLoginData: IsUserLoginData): Boolean {
        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            return false
        }

        val isUserLoginRequest: JsonObjectRequest = JsonObjectRequest(Request.Method.POST, isUserLoginUrl,
                Gson().toJson(isUserLoginData),
                Response.Listener { jsonObject ->

                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.IsUserLogin(true, responseBean)))

                    if (responseBean.result == 0)
                        alreadyHttpLogin = true

                    Log.d(TAG, "isUserLogin:" + jsonObject)

                }, Response.ErrorListener { volleyError ->
                    Log.e(TAG, "isUserLogin:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.IsUserLogin(false, null)))
                })

        mRequestQueue?.add(isUserLoginRequest)

        return true

    }

    //修改密码
    fun changePassword(changePasswordData: ChangePasswordData): Boolean {

        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            return false
        }

        val changePasswordRequest = JsonObjectRequest(Request.Method.POST, changePasswordUrl,
                Gson().toJson(changePasswordData),
                Response.Listener { jsonObject ->
                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    // The ChangedPassword event is the only outcome; nothing is cached locally, so
                    // the caller decides what to do with a non-zero result.
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.ChangedPassword(true, responseBean)))

                    Log.d(TAG, "changePassword:" + jsonObject)

                }, Response.ErrorListener { volleyError ->
                    Log.e(TAG, "changePassword:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.ChangedPassword(false, null)))
                })

        mRequestQueue?.add(changePasswordRequest)

        return true
    }


    //修改昵称
    fun changeNickName(changeNickNameData: ChangeNickNameData): Boolean {

        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            return false
        }

        val changeNickNameRequest = JsonObjectRequest(Request.Method.POST, changeNickNameUrl,
                Gson().toJson(changeNickNameData),
                Response.Listener { jsonObject ->
                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.ChangedNickName(true, responseBean)))

                    // Success logs here use the prefix changeNickNameData while errors use
                    // changeNickName, so filtering logs for this call needs both prefixes.
                    Log.d(TAG, "changeNickNameData:" + jsonObject)

                }, Response.ErrorListener { volleyError ->
                    Log.e(TAG, "changeNickName:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.ChangedNickName(false, null)))
                })

        mRequestQueue?.add(changeNickNameRequest)

        return true
    }

    //重设密码
    fun resetPassword(resetPasswordData: ResetPasswordData): Boolean {

        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            return false
        }

        val resetPasswordRequest = JsonObjectRequest(Request.Method.POST, resetPasswordUrl,
                Gson().toJson(resetPasswordData),
                Response.Listener { jsonObject ->

                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    // ResetPassword is posted with true for any parsed reply, whether the server
                    // accepted the reset or not.
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.ResetPassword(true, responseBean)))

                    Log.d(TAG, "resetPassword:" + jsonObject)

                }, Response.ErrorListener { volleyError ->
                    Log.e(TAG, "resetPassword:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.ResetPassword(false, null)))
                })

        mRequestQueue?.add(resetPasswordRequest)

        return true
    }


    /**
     * 获取重设密码的Token
     */
    fun getResetPasswordToken(getResetPasswordTokenData: GetResetPasswordTokenData): Boolean {

        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            return false
        }

        // getResetPasswordUrl points at the reset-token action, not the reset action that
        // resetPasswordUrl uses.
        val resetPasswordTokenRequest = JsonObjectRequest(Request.Method.POST, getResetPasswordUrl,
                Gson().toJson(getResetPasswordTokenData),
                Response.Listener { jsonObject ->

                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.GetResetPasswordToken(true, responseBean)))

                    Log.d(TAG, "getResetPasswordToken:" + jsonObject)

                }, Response.ErrorListener { volleyError ->
                    Log.e(TAG, "getResetPasswordToken:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.GetResetPasswordToken(false, null)))
                })

        mRequestQueue?.add(resetPasswordTokenRequest)

        return true
    }


    //更新serverUid
    fun updateServerUid(updateServerUidData: UpdateServerUidData): Boolean {
        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()

            return false
        }

        val updateServerUidRequest = JsonObjectRequest(Request.Method.POST, updateServerUidUrl,
                Gson().toJson(updateServerUidData),
                Response.Listener { jsonObject ->

                    val responseBean = Gson().fromJson(jsonObject.toString(), ResponseBean::class.java)

                    // The UpdateServerUid event carries the server's answer; the local contact
                    // store is not touched by this call.
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.UpdateServerUid(true, responseBean)))

                    Log.d(TAG, "updateServerUid:" + jsonObject)

                }, Response.ErrorListener { volleyError ->
                    Log.e(TAG, "updateServerUid:" + volleyError)
                    EventBus.getDefault().post(JCCommonEvent(JCCommonEvent.UpdateServerUid(false, null)))
                })

        mRequestQueue?.add(updateServerUidRequest)

        return true
    }


    /**
     * The batch query reports network errors to its caller. Every other method posts its event
     * with result false.
     */
    interface BatchQueryServerUidCallback{
        /**
         * Receives the contacts in the order of the reply's "data" array, after each one has
         * already been written to CommonDatabase.
         */
        fun success(contacts: List<CommonContactData>)
        /**
         * Receives the server's message, an exception's text or the Volley error's text, depending
         * on where the lookup stopped.
         */
        fun failed(reason: String)
    }



    //批量查询serverUid
    fun batchQueryServerUid(batchQueryServerUidData: BatchQueryServerUidData, callBack: BatchQueryServerUidCallback): Boolean {
        if (!JCCommon.get().net!!.hasNet()) {
            showNoNetToast()
            return false
        }

        // Unlike the other methods, the reply is read straight from the JSONObject instead of
        // being mapped to ResponseBean, and no EventBus event is posted; the callback is the only
        // outcome.
        val batchQueryServerUidRequest = JsonObjectRequest(Request.Method.POST,
                batchQueryServerUidUrl,
                Gson().toJson(batchQueryServerUidData),
                { jsonObject ->
                    Log.d(TAG, "batchQueryServerUid:$jsonObject")

                    // A non-zero status is reported through the server's "message" field, before
                    // "data" is read. That is "" when the field is absent.
                    val status = jsonObject.optString("result")

                    // optString turns a number into text, so both "result":0 and "result":"0" give
                    // "0" and pass; "result":2 gives "2" and goes to failed with the message.
                    if (!TextUtils.equals(status, "0")) {
                        val message = jsonObject.optString("message")

                        callBack.failed(message)

                        // The label returns from the response lambda only, so failed is called
                        // once and no contact is parsed or stored.
                        return@JsonObjectRequest
                    }

                    var dataJson: JSONArray? = null

                    try {
                        // optString returns "" when "data" is missing, and JSONArray("") throws,
                        // so an accepted reply without a "data" array ends in failed() with the
                        // exception text.
                        dataJson = JSONArray(jsonObject.optString("data"))

                    } catch (exception: Exception) {
                        Log.e(TAG, exception.toString())

                        callBack.failed(exception.toString())

                        // Leaves only this response lambda. Execution does not continue with the
                        // loop.
                        return@JsonObjectRequest
                    }


                    val contactDatas = ArrayList<CommonContactData>()


                    // The !! holds because the catch block returns whenever the parse fails, so
                    // dataJson is set whenever the loop is reached.
                    for (i in 0 until dataJson!!.length()) {
                        // Each element is read as an object with serverUid, user_name and
                        // nick_name keys; a missing key yields an empty string rather than an
                        // error.
                        val serverUid = dataJson.optJSONObject(i).optString("serverUid")

                        val userName = dataJson.optJSONObject(i).optString("user_name")

                        val nickName = dataJson.optJSONObject(i).optString("nick_name")

                        val contactData = CommonContactData(serverUid, userName, nickName)

                        contactDatas.add(contactData)

                        // One database write per element, inside the loop and before success. For
                        // example, a three-element array gives three insertOrUpdateContacts calls
                        // and then success with a list of three, while an empty array gives no
                        // writes and success with an empty list.
                        CommonDatabase.insertOrUpdateContacts(contactData)

                    }

                    // Runs only after every element has been stored, so a callback that reads
                    // CommonDatabase sees all the returned contacts.
                    callBack.success(contactDatas)

                },
                Response.ErrorListener { volleyError ->
                    callBack.failed(volleyError.toString())
                })

        // As with the other methods, true is returned once the request is queued, and the callback
        // fires later.
        mRequestQueue?.add(batchQueryServerUidRequest)

        return true
    }

    /**
     * Uses the application context, so it works without an activity; Toast.makeText needs a thread
     * with a Looper, so the public methods are meant to be called from the main thread or another
     * looper thread.
     */
    private fun showNoNetToast() {
        Toast.makeText(CommonApplication.context, CommonApplication.context?.getString(R.string.common_no_net), Toast.LENGTH_SHORT).show()
    }

}
