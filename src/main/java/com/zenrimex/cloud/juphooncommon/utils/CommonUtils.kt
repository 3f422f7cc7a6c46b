/*
 * Hashes text to lower-case MD5 hex; it is used for stored passwords and for the login sign.
 */
package com.zenrimex.cloud.juphooncommon.utils

import java.security.MessageDigest

object CommonUtils {

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    fun encode(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
