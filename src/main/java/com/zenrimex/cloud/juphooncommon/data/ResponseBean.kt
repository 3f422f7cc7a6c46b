package com.zenrimex.cloud.juphooncommon.data

/**
 * The account service's reply: result 0 is success, any other value a refusal told in message.
 * login_token carries the token that the call hands out (login, register or reset token).
 */
class ResponseBean(
    val result: Int = -1,
    val message: String = "",
    val login_token: String = "",
    val nickname: String = "",
    val serverUid: String = ""
)
