/*
 * One row of the contacts table; data class equality lets the tests compare whole lists.
 */
package com.zenrimex.cloud.juphooncommon.database

data class CommonContactData(var serverUid: String, var userId: String, var displayName: String)
