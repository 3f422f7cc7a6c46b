/*
 * Opens a separate SQLite file for each user id, at schema version 1, and creates its contacts
 * table on first open.
 */
package com.zenrimex.cloud.juphooncommon.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * One database file per user id, holding that user's contacts.
 */
class DataBaseHelper(context: Context, userId: String) :
    SQLiteOpenHelper(context, "common_$userId.db", null, 1) {

    object TableContacts {
        val all = arrayOf("server_uid", "user_id", "display_name")
    }

    override fun onCreate(db: SQLiteDatabase) {
        // server_uid is the primary key, so an upsert by server uid keeps a single row for each
        // uid.
        db.execSQL("create table contacts (server_uid text primary key, user_id text, display_name text)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
