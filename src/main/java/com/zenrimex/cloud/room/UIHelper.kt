/*
 * Holds input length limits and an isSelf check that compares a participant's userId with the
 * signed-in client's.
 */
package com.zenrimex.cloud.room

import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.room.helper.JCRoom

object UIHelper {
    const val PASSWORD_MIN_LENGTH = 6

    const val PHONE_LENGTH = 11
}

fun JCMediaChannelParticipant.isSelf(): Boolean {
    // Throws if JCRoom has no client.
    return userId == JCRoom.get().client!!.userId
}
