// Stand-in for Android's calendar provider (part of the system, a host) for com.android.calendar,
// on SQLite: the calendars and events tables with the columns the plugin writes. bulkInsert is
// ContentProvider's, which inserts row by row.
package calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract

class CalendarProvider : ContentProvider() {
  private lateinit var db: SQLiteOpenHelper

  override fun onCreate(): Boolean {
    db = object : SQLiteOpenHelper(context, "calendar.db", null, 1) {
      override fun onCreate(d: SQLiteDatabase) {
        d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, name TEXT," +
          " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT," +
          " visible INTEGER, sync_events INTEGER, calendar_timezone TEXT)")
        d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER," +
          " dtend INTEGER, eventLocation TEXT, description TEXT, eventTimezone TEXT)")
      }
      override fun onUpgrade(d: SQLiteDatabase, old: Int, new: Int) {}
    }
    return true
  }

  private fun table(uri: Uri) = uri.pathSegments[0]

  /** An id uri (…/calendars/ID) selects that row; else the given selection. */
  private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<out String>?> =
    uri.pathSegments.getOrNull(1)?.let { "_id=?" to arrayOf(it) } ?: (selection to args)

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
    where(uri, selection, args).let { (w, a) -> db.readableDatabase.query(table(uri), projection, w, a, null, null, sortOrder) }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val id = db.writableDatabase.insertOrThrow(table(uri), null, values)
    return ContentUris.withAppendedId(Uri.withAppendedPath(CalendarContract.CONTENT_URI, table(uri)), id)
  }

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
    val (w, a) = where(uri, selection, args)
    val d = db.writableDatabase
    // A deleted calendar's events go with it.
    if (table(uri) == "calendars") d.delete("events", "calendar_id IN (SELECT _id FROM calendars WHERE ${w ?: "1"})", a)
    return d.delete(table(uri), w, a)
  }

  /**
   * In this stub update changes no row and returns 0, whereas the system calendar provider updates
   * the matching rows and returns their count.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
  /**
   * getType gives null for every uri here, whereas the system provider names a MIME type for its
   * tables.
   */
  override fun getType(uri: Uri): String? = null
}
