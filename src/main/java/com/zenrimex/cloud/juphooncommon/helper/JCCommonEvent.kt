/*
 * Wraps each common-code notification in one EventBus type. Subscribers safe-cast the payload to
 * the class they want. Replies are Reply subclasses, and the two objects without data are plain
 * signals.
 */
package com.zenrimex.cloud.juphooncommon.helper

import com.zenrimex.cloud.juphooncommon.data.ResponseBean

/**
 * Posted on EventBus. For a service call, result is false when the request failed in transport
 * and response is then null; otherwise response holds the service's reply.
 */
class JCCommonEvent(val event: Any) {

    /**
     * result only tells whether a reply arrived. A refusal still has result true, with
     * response.result nonzero and message set.
     */
    open class Reply(val result: Boolean, val response: ResponseBean?)

    /**
     * One subclass per service call, so a subscriber can tell the replies apart by type.
     */
    class GetRegisterToken(result: Boolean, response: ResponseBean?) : Reply(result, response)
    class SendSmsCode(result: Boolean, response: ResponseBean?) : Reply(result, response)
    class RegisterUser(result: Boolean, response: ResponseBean?) : Reply(result, response)
    class UserLogin(result: Boolean, response: ResponseBean?) : Reply(result, response)
    class IsUserLogin(result: Boolean, response: ResponseBean?) : Reply(result, response)
    class ChangedPassword(result: Boolean, response: ResponseBean?) : Reply(result, response)
    class ChangedNickName(result: Boolean, response: ResponseBean?) : Reply(result, response)
    class ResetPassword(result: Boolean, response: ResponseBean?) : Reply(result, response)
    class GetResetPasswordToken(result: Boolean, response: ResponseBean?) : Reply(result, response)
    class UpdateServerUid(result: Boolean, response: ResponseBean?) : Reply(result, response)

    /** The stored display name changed. */
    object CommonChangeDisplayName

    /** The user asked to log out. */
    object CommonLogout
}
