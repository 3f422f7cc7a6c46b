/*
 * Holds fixed id prefixes and display names shared by the duo, room and chat features.
 */
package com.zenrimex.cloud.juphooncommon.helper

object JCCommonConstants {

    const val USEID_PREFIX_DUO = "duo_"
    const val USEID_PREFIX_ROOM = "room_"
    const val USEID_PREFIX_CHAT = "chat_"

    const val ROOMID_PREFIX_ROOM = "room_"

    const val DUOID_PREFIX_DUO = "duo_"

    const val APP_NAME_DUO = "Duo"
    const val APP_NAME_ROOM = "Room"
    const val APP_NAME_CHAT = " Chat"
}
