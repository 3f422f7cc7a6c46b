/*
 * Plain request bodies, one class per service call, with no logic of their own.
 */
package com.zenrimex.cloud.juphooncommon.data

// The requests sent to the account service, as JSON bodies.

/** Asks for the token that a new account's SMS code and registration need. */
class GetRegisterTokenData(val account: String)

/** Sends an SMS code for a register or reset token. */
class SendSmsCodeData(val account: String, val token: String)

/**
 * code is the SMS code, and token is the one obtained with GetRegisterTokenData.
 */
class CheckAndRegisterData(
    val account: String,
    val password: String,
    val nickname: String,
    val code: String,
    val token: String
)

/** sign = encode(account + encode(password) + timeStamp + secret). */
class UserLoginData(val account: String, val timeStamp: String, val sign: String)

class IsUserLoginData(val account: String, val loginToken: String)

class ChangePasswordData(
    val account: String,
    val loginToken: String,
    val oldPassword: String,
    val newPassword: String
)

/**
 * The new name is stored locally only once the reply reports success.
 */
class ChangeNickNameData(val account: String, val loginToken: String, val nickname: String)

/**
 * code and token come from the reset-token call and the SMS code that follows it.
 */
class ResetPasswordData(val account: String, val password: String, val code: String, val token: String)

/** Asks for the token that an existing account's SMS code and password reset need. */
class GetResetPasswordTokenData(val account: String)

/**
 * The service echoes serverUid in its reply, as the update test shows.
 */
class UpdateServerUidData(val account: String, val loginToken: String, val serverUid: String)

/** accounts: the accounts whose server uids are wanted. */
class BatchQueryServerUidData(val account: String, val loginToken: String, val accounts: List<String>)
