@file:JvmName("UIHelperKt")

package com.zenrimex.cloud.room

import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.room.helper.JCRoom

/**
 * Compares with the logged-in client's user ID; fails if the client is null.
 */
fun JCMediaChannelParticipant.isSelf(): Boolean {
    return userId == JCRoom.get().client!!.userId
}
