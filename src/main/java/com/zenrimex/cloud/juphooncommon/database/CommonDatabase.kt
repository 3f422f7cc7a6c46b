/*
 * Keeps one SQLite helper for the user last opened and reads and writes rows of a "contacts" table
 * with server_uid, user_id and display_name columns. open must run first; until then each query
 * and write returns false, null or an empty string instead of touching storage.
 * insertOrUpdateContacts looks a row up by server_uid to choose between insert and update. Each
 * query opens a cursor, maps every row it reads through fillContactData and closes the cursor
 * before returning.
 */
package com.zenrimex.cloud.juphooncommon.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils

object CommonDatabase {

    private val TAG = "CommonDatabase"

    /**
     * Null until open is first called; each open call replaces it with a new helper for the given
     * user.
     */
    private var mDataBaseHelper: DataBaseHelper? = null

    fun open(context: Context, userId: String) {
        mDataBaseHelper = DataBaseHelper(context, userId)
    }

    fun destroy(){
        mDataBaseHelper?.close()
    }

    /**
     * Returns true only when the insert yields a positive row id or the update changes at least
     * one row; with no helper open it returns false at once.
     */
    fun insertOrUpdateContacts(contact: CommonContactData): Boolean {
        val db = mDataBaseHelper ?: return false
        val sqLiteDatabase = db.writableDatabase
        // The lookup by server_uid picks the branch: no row means a fresh insert, while an
        // existing row keeps its server_uid and has user_id and display_name overwritten.
        val olderData = queryContactByServerUid(contact.serverUid)
        if (olderData == null) {
            val values = ContentValues()
            values.put("server_uid", contact.serverUid)
            values.put("user_id", contact.userId)
            values.put("display_name", contact.displayName)
            val id = sqLiteDatabase.insert("contacts", null, values)
            if (id > 0L) {
                return true
            }
        } else {
            val values = ContentValues()
            values.put("user_id", contact.userId)
            values.put("display_name", contact.displayName)
            val count = sqLiteDatabase.update(
                "contacts",
                values,
                "server_uid =?",
                arrayOf(contact.serverUid)
            )
            if (count > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Returns only the first matching row, or null when nothing matches or no helper is open.
     */
    fun queryContactByServerUid(serverUid: String): CommonContactData? {
        val db = mDataBaseHelper ?: return null
        var dbCursor: Cursor? = null
        var sqLiteDatabase: SQLiteDatabase? = db.readableDatabase
        var data: CommonContactData? = null
        if (sqLiteDatabase != null) {
            dbCursor = sqLiteDatabase.query(
                "contacts",
                DataBaseHelper.TableContacts.all,
                "server_uid =? ",
                arrayOf(serverUid), null, null, null
            )
        }
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                data = fillContactData(dbCursor)
            }
            dbCursor.close()
        }
        return data
    }

    /**
     * Matches user_id exactly and case-sensitively, unlike getServerUidByUserId; returns the first
     * hit or null.
     */
    fun queryContactByUserId(userId: String): CommonContactData? {
        val db = mDataBaseHelper ?: return null
        var dbCursor: Cursor? = null
        var sqLiteDatabase: SQLiteDatabase? = db.readableDatabase
        var data: CommonContactData? = null
        if (sqLiteDatabase != null) {
            dbCursor = sqLiteDatabase.query(
                "contacts",
                DataBaseHelper.TableContacts.all,
                "user_id =? ",
                arrayOf(userId), null, null, null
            )
        }
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                data = fillContactData(dbCursor)
            }
            dbCursor.close()
        }
        return data
    }

    /**
     * Substring search: "ann" is bound as "%ann%", so "Joanna" matches, and any % or _ inside
     * displayName also act as wildcards. Nothing matching gives an empty list; null comes back
     * only when no helper is open.
     */
    fun queryContactByDisplayName(displayName: String): MutableList<CommonContactData>? {
        val db = mDataBaseHelper ?: return null
        var dbCursor: Cursor? = null
        var sqLiteDatabase: SQLiteDatabase? = db.readableDatabase
        val list: MutableList<CommonContactData> = mutableListOf()
        if (sqLiteDatabase != null) {
            dbCursor = sqLiteDatabase.query(
                "contacts",
                DataBaseHelper.TableContacts.all,
                "display_name like ? ",
                arrayOf("%${displayName}%"), null, null, null
            )
        }
        if (dbCursor != null) {
            while (dbCursor.moveToNext()) {
                val data: CommonContactData = fillContactData(dbCursor)
                list.add(data)
            }
            dbCursor.close()
        }
        return list
    }

    /**
     * The same "%key%" pattern is bound to both placeholders, so a row is returned when either
     * display_name or user_id contains key.
     */
    fun queryContactByDisplayNameOrUserId(key: String): MutableList<CommonContactData>? {
        val db = mDataBaseHelper ?: return null
        var dbCursor: Cursor? = null
        var sqLiteDatabase: SQLiteDatabase? = db.readableDatabase
        val list: MutableList<CommonContactData> = mutableListOf()
        if (sqLiteDatabase != null) {
            dbCursor = sqLiteDatabase.query(
                "contacts",
                DataBaseHelper.TableContacts.all,
                "display_name like ? or user_id like ?",
                arrayOf("%${key}%", "%${key}%"), null, null, null
            )
        }
        if (dbCursor != null) {
            while (dbCursor.moveToNext()) {
                val data: CommonContactData = fillContactData(dbCursor)
                list.add(data)
            }
            dbCursor.close()
        }
        return list
    }

    /**
     * Returns every row in the table, or an empty list when the table has none.
     */
    fun queryAllContact(): MutableList<CommonContactData>? {
        val db = mDataBaseHelper ?: return null
        var dbCursor: Cursor? = null
        var sqLiteDatabase: SQLiteDatabase? = db.readableDatabase
        val list: MutableList<CommonContactData> = mutableListOf()
        if (sqLiteDatabase != null) {
            dbCursor = sqLiteDatabase.query(
                "contacts",
                DataBaseHelper.TableContacts.all,
                null, null, null, null, null
            )
        }
        if (dbCursor != null) {
            while (dbCursor.moveToNext()) {
                val data: CommonContactData = fillContactData(dbCursor)
                list.add(data)
            }
            dbCursor.close()
        }
        return list
    }

    /**
     * Returns the empty string when no helper is open, userId is empty, or no row matches.
     */
    fun getServerUidByUserId(userId: String): String {
        mDataBaseHelper ?: return ""
        if (TextUtils.isEmpty(userId)) {
            return ""
        }
        val sqLiteDatabase = mDataBaseHelper?.readableDatabase
        // COLLATE NOCASE lets "Alice" find a row stored as "alice"; only the server_uid column is
        // fetched, hence index 0 below.
        val cursor: Cursor? = sqLiteDatabase?.query(
            "contacts",
            arrayOf("server_uid"),
            "user_id =? COLLATE NOCASE",
            arrayOf(userId),
            null, null, null,
        )
        var serverUid = ""
        cursor?.let {
            if (it.moveToFirst()) {
                serverUid = it.getString(0)
            }
            it.close()
        }
        return serverUid
    }

    /**
     * Starts from an all-empty object and sets each field by looking its column up by name, so the
     * order of columns in the cursor does not matter.
     */
    private fun fillContactData(dbCursor: Cursor): CommonContactData {
        val data = CommonContactData("", "", "")
        data.serverUid = dbCursor.getString(dbCursor.getColumnIndex("server_uid"))
        data.userId = dbCursor.getString(dbCursor.getColumnIndex("user_id"))
        data.displayName =
            dbCursor.getString(dbCursor.getColumnIndex("display_name"))
        return data
    }
}
