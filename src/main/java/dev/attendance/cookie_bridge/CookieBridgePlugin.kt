/*
 * Bridges a Flutter method channel named cookie_bridge to Android services: WebView cookies,
 * external intents, battery-optimization settings, a home-screen widget refresh and a local device
 * calendar. Attaching to the engine sets the context and channel, and attaching to an activity
 * registers listeners for new intents and permission results. Incoming view or share intents are
 * read into sharedFile, which Dart collects once through takeFile. Calendar inserts and deletes go
 * through calendarId and asOwner, so they all target one local account as its sync adapter; calAsk
 * parks its Result in asking until onRequestPermissionsResult answers it.
 */
package dev.attendance.cookie_bridge

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.CookieManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.NewIntentListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.util.TimeZone

class CookieBridgePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, NewIntentListener, RequestPermissionsResultListener {
  private lateinit var channel: MethodChannel
  private lateinit var context: Context

  // 공유/보기로 들어온 파일. 메모리로만 보관 (파일 안 씀)
  private var sharedFile: Map<String, Any>? = null

  private var activity: Activity? = null
  /**
   * Holds the Result of a calAsk call while the system permission dialog is open. Only one request
   * is outstanding at a time, because calAsk answers false while this is set;
   * onRequestPermissionsResult completes it and clears it.
   */
  private var asking: Result? = null

  // 로컬 캘린더 계정 이름
  private val calAccount = "IIMM Buddy"
  /**
   * calAllowed passes only when both permissions are granted, and calAsk requests the two
   * together.
   */
  private val calPerms = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // This is the application context, not the activity, so cookie, file and calendar work keeps
    // running while no activity is attached. Because activities are started from it, each started
    // intent adds FLAG_ACTIVITY_NEW_TASK.
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "cookie_bridge")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addOnNewIntentListener(this)
    binding.addOnRequestPermissionsResultListener(this)
    // 콜드 스타트: 파일로 실행된 경우 인텐트에서 꺼냄
    takeIntent(binding.activity.intent)
  }
  override fun onDetachedFromActivity() { activity = null }
  /**
   * Config changes reuse the full attach path, so the listeners are registered again and the
   * launch intent is re-read. The cb_seen extra stops that re-read from loading the same file
   * twice.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { onAttachedToActivity(binding) }
  override fun onDetachedFromActivityForConfigChanges() { onDetachedFromActivity() }

  // 핫 스타트: 이미 떠 있는 앱으로 다시 열림
  override fun onNewIntent(intent: Intent): Boolean {
    takeIntent(intent)
    // Returning false leaves the intent available to other listeners.
    return false
  }

  /**
   * Takes a file from ACTION_VIEW data or from the ACTION_SEND stream extra. Any other action, a
   * missing URI or an already-marked intent leaves sharedFile unchanged. A new file replaces one
   * that Dart has not yet taken.
   */
  private fun takeIntent(intent: Intent?) {
    if (intent == null) return
    if (intent.getBooleanExtra("cb_seen", false)) return // 같은 인텐트 재처리 방지
    val uri: Uri? = when (intent.action) {
      Intent.ACTION_VIEW -> intent.data
      Intent.ACTION_SEND -> { @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM) }
      else -> null
    }
    if (uri == null) return
    // The intent is marked before reading, so a failed or oversized read is not retried when the
    // same intent arrives again.
    intent.putExtra("cb_seen", true)
    // Resolver failures are swallowed below, so a bad share produces no file and no error for
    // Dart.
    try {
      var name = ""
      // The display name comes from the provider's first row. Without that column or row, the name
      // stays empty.
      context.contentResolver.query(uri, null, null, null, null)?.use { c ->
        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (i >= 0 && c.moveToFirst()) name = c.getString(i) ?: ""
      }
      // If the provider gives no stream, the call ends with nothing stored.
      val bytes = context.contentResolver.openInputStream(uri)?.use { inp ->
        val bo = java.io.ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (true) {
          val n = inp.read(buf); if (n < 0) break
          bo.write(buf, 0, n); total += n
          // This return exits takeIntent entirely. Once more than 5,242,880 bytes have been read,
          // the partial buffer is dropped and sharedFile keeps its previous value. A file of
          // exactly 5,242,880 bytes is still accepted.
          if (total > 5 * 1024 * 1024) return // 5MB 초과면 버림
        }
        bo.toByteArray()
      } ?: return
      // 파일 안 씀: 메모리로 Dart에 전달
      sharedFile = mapOf("name" to name, "bytes" to bytes)
    } catch (_: Exception) {}
  }

  override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, grants: IntArray): Boolean {
    // 7421 must match the request code passed in calAsk. Other codes are left to other listeners.
    if (code != 7421) return false
    // The reply reflects the current permission state rather than the grants array, so a partial
    // grant counts as false.
    asking?.success(calAllowed()); asking = null
    return true
  }

  /**
   * Branches that send their own reply return early, and the rest fall through to a single
   * success(null). Any exception, including a failed cast of the arguments, becomes an error reply
   * with code cookie.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    try {
      // CookieManager is obtained before dispatch, so a failure here turns every method into an
      // error reply, not only the cookie ones.
      val manager = CookieManager.getInstance()
      when (call.method) {
        // 받은 파일을 넘기고 비움
        "takeFile" -> { result.success(sharedFile); sharedFile = null; return }
        // 배터리 최적화 예외 여부
        "batteryOk" -> {
          val pm = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
          result.success(pm.isIgnoringBatteryOptimizations(context.packageName)); return
        }
        // 로컬 캘린더의 기존 일정을 지우고 새로 기록. 권한이나 계정이 없으면 false
        "calWrite" -> { result.success(writeCalendar(call.arguments as List<*>)); return }
        "get" -> { result.success(manager.getCookie(call.arguments as String) ?: ""); return }
        "set" -> {
          // Arguments are [url, cookie string]. flush writes the store to disk right away instead
          // of waiting.
          val a = call.arguments as List<*>
          manager.setCookie(a[0] as String, a[1] as String)
          manager.flush()
        }
        // 해당 도메인의 쿠키 중 names에 있는 것만 persistent로 덮어씀
        "keep" -> {
          val a = call.arguments as List<*>
          val domain = a[0] as String
          // Arguments are [domain, names]. getCookie returns name=value pairs joined by
          // semicolons, so each pair is split at its first equals sign.
          val names = (a[1] as List<*>).map { it as String }
          val cookieStr = manager.getCookie(domain) ?: ""
          val maxAge = 365 * 24 * 60 * 60 // 1년
          for (pair in cookieStr.split(";")) {
            val eq = pair.indexOf('=')
            // Skips pieces that have no equals sign or that start with one.
            if (eq <= 0) continue
            val name = pair.substring(0, eq).trim()
            if (name in names) {
              val value = pair.substring(eq + 1).trim()
              // Rewriting with a Max-Age of 31,536,000 seconds (365 × 86,400) turns a session
              // cookie into a lasting one. Secure and HttpOnly are always added, whatever flags
              // the cookie had before.
              manager.setCookie(domain, "$name=$value; Max-Age=$maxAge; Path=/; Secure; HttpOnly")
            }
          }
          manager.flush()
        }
        // 주소를 외부 앱으로 열기
        "open" -> {
          val url = call.arguments as String
          val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(i)
        }
        "email" -> {
          val a = call.arguments as List<*>
          // Arguments are [to, subject, body]. The @ stays unencoded so the address reads as one
          // recipient. Subject and body are fully percent-encoded, so spaces, & and ? cannot break
          // the query.
          val to = Uri.encode(a[0] as String, "@")
          val subj = Uri.encode(a[1] as String)
          val body = Uri.encode(a[2] as String)
          val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to?subject=$subj&body=$body"))
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(i)
        }
        // 폰 제조사
        "maker" -> { result.success(android.os.Build.MANUFACTURER ?: ""); return }
        // 기기 정보(제조사+모델+안드로이드 버전)
        "device" -> { result.success("${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE}"); return }
        // 앱 정보(설정 화면) 열기
        "appInfo" -> {
          val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(i)
        }
        // 배터리 최적화 예외 요청. 권한 미선언이거나 실패하면 앱 정보 화면으로 폴백
        "batteryAsk" -> {
          // This check only tells whether the manifest declares the permission. Without it the
          // request screen is skipped and the app details screen opens instead. The same fallback
          // is used if the request activity fails to start.
          val declared = context.packageManager.checkPermission(
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, context.packageName
          ) == PackageManager.PERMISSION_GRANTED
          try {
            if (!declared) throw SecurityException("not declared")
            val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
              .setData(Uri.parse("package:${context.packageName}"))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
          } catch (e: Exception) {
            val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
              .setData(Uri.parse("package:${context.packageName}"))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
          }
        }
        "calAsk" -> {
          // Returns true at once if the permissions are already granted. With no activity, or with
          // a request already in flight, it answers false rather than queueing. Otherwise the
          // reply is deferred, and the early return keeps the generic success(null) from answering
          // it too.
          val act = activity
          when {
            calAllowed() -> result.success(true)
            act == null || asking != null -> result.success(false)
            else -> { asking = result; act.requestPermissions(calPerms, 7421) }
          }
          return
        }
        "calRemove" -> if (calAllowed()) calendarId(false)?.let { id ->
          context.contentResolver.delete(asOwner(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id)), null, null)
        }
        "widget" -> {
          // The receiver name is built from the package name, so it must match the widget class in
          // that package. The broadcast is sent only when at least one widget instance is placed.
          val cn = ComponentName(context, "${context.packageName}.AttendanceWidget")
          val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn)
          if (ids.isNotEmpty()) context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
          )
        }
        else -> { result.notImplemented(); return }
      }
      result.success(null)
    } catch (e: Exception) {
      result.error("cookie", e.message, null)
    }
  }

  /**
   * Marks a URI as coming from the sync adapter of the local account named by calAccount. The
   * provider requires this for inserting calendars.
   */
  private fun asOwner(uri: Uri): Uri = uri.buildUpon()
    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, calAccount)
    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
    .build()

  private fun calAllowed(): Boolean = calPerms.all {
    context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Returns the first calendar that matches the local account. With create true, a missing
   * calendar is inserted and its new ID returned; otherwise the result is null. A null insert
   * result also gives null.
   */
  private fun calendarId(create: Boolean): Long? {
    val cr = context.contentResolver
    cr.query(
      CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
      "${CalendarContract.Calendars.ACCOUNT_NAME}=? AND ${CalendarContract.Calendars.ACCOUNT_TYPE}=?",
      arrayOf(calAccount, CalendarContract.ACCOUNT_TYPE_LOCAL), null
    )?.use { if (it.moveToFirst()) return it.getLong(0) }
    if (!create) return null
    val v = ContentValues().apply {
      put(CalendarContract.Calendars.ACCOUNT_NAME, calAccount)
      put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
      put(CalendarContract.Calendars.NAME, calAccount)
      put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calAccount)
      put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF9B1C1C.toInt())
      put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
      put(CalendarContract.Calendars.OWNER_ACCOUNT, calAccount)
      put(CalendarContract.Calendars.VISIBLE, 1)
      put(CalendarContract.Calendars.SYNC_EVENTS, 1)
      put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
    }
    val u = cr.insert(asOwner(CalendarContract.Calendars.CONTENT_URI), v) ?: return null
    return ContentUris.parseId(u)
  }

  /**
   * args is a list of [title, start, end, location, description] entries, with start and end in
   * epoch milliseconds. All events in the calendar are removed first, so each call replaces the
   * whole set.
   */
  private fun writeCalendar(args: List<*>): Boolean {
    if (!calAllowed()) return false
    val id = calendarId(true) ?: return false
    val cr = context.contentResolver
    cr.delete(asOwner(CalendarContract.Events.CONTENT_URI), "${CalendarContract.Events.CALENDAR_ID}=?", arrayOf(id.toString()))
    // Every event gets the device's current default zone. The provider requires a time zone for
    // events that are not all-day.
    val tz = TimeZone.getDefault().id
    val rows = ArrayList<ContentValues>(args.size)
    for (a in args) {
      val e = a as List<*>
      rows.add(ContentValues().apply {
        put(CalendarContract.Events.CALENDAR_ID, id)
        put(CalendarContract.Events.TITLE, e[0] as String)
        put(CalendarContract.Events.DTSTART, (e[1] as Number).toLong())
        put(CalendarContract.Events.DTEND, (e[2] as Number).toLong())
        put(CalendarContract.Events.EVENT_LOCATION, e[3] as String)
        put(CalendarContract.Events.DESCRIPTION, e[4] as String)
        put(CalendarContract.Events.EVENT_TIMEZONE, tz)
      })
    }
    // All rows are built first and inserted in one call. An empty list leaves the calendar cleared
    // and still returns true.
    if (rows.isNotEmpty()) cr.bulkInsert(asOwner(CalendarContract.Events.CONTENT_URI), rows.toTypedArray())
    return true
  }
}
