/*
 * A single process-wide holder; JCRoom's constructor stores its network helper here for the common
 * code to use.
 */
package com.zenrimex.cloud.juphooncommon.helper

import com.zenrimex.cloud.JCNet

/**
 * Holds what the common code shares with the app's SDK helper.
 */
class JCCommon private constructor() {

    /**
     * The network helper; the app's SDK helper hands it on when it is created.
     */
    var net: JCNet? = null

    companion object {
        private val instance = JCCommon()

        fun get(): JCCommon = instance
    }
}
