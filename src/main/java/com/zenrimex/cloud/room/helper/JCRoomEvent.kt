/*
 * Mirrors JCRoom's SDK callbacks as EventBus payloads. The objects carry nothing; the classes keep
 * the login or join result and reason, or the participant.
 */
package com.zenrimex.cloud.room.helper

import com.zenrimex.cloud.JCMediaChannelParticipant

/**
 * Posted on EventBus by JCRoom for each report of the media SDK.
 */
class JCRoomEvent(val event: Any) {
    class Login(val result: Boolean, val reason: Int)
    class Join(val result: Boolean, val reason: Int)
    object Leave
    object Logout
    object NetChange
    class ParticipantJoin(val participant: JCMediaChannelParticipant)
    class ParticipantLeft(val participant: JCMediaChannelParticipant)
    class ParticipantUpdate(val participant: JCMediaChannelParticipant)
}
