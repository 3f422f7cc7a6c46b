/*
 * Publishes the application context in a static field as soon as the process starts; JCRoom.get
 * and the tests read it through a non-null assertion.
 */
package com.zenrimex.cloud.juphooncommon

import android.app.Application
import android.content.Context

class CommonApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        /**
         * The application context, set when the process starts; the common helpers read settings
         * and resources through it.
         */
        var context: Context? = null
    }
}
