// The start: an example host that plays the Flutter app and its engine under Robolectric. It
// attaches the plugin as the app would and takes Dart's calls from a file (-Dcalls=FILE); see README.
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.CalendarContract
import android.provider.OpenableColumns
import calendar.CalendarProvider
import dev.attendance.cookie_bridge.CookieBridgePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

/** For `@view PATH` or `@send PATH`: the system hands the app the file at PATH through a content://
 *  uri that knows its name. Null for any other line. */
fun fileIntent(app: Context, line: String): Intent? {
  // The word before the first space picks the kind, and everything after that space is the path,
  // so a path that contains spaces still works.
  val view = line.startsWith("@view ")
  if (!view && !line.startsWith("@send ")) return null
  val file = File(line.substringAfter(' '))
  val uri = Uri.parse("content://files/" + Uri.encode(file.name))
  // The supplier opens the file anew on each read, so the app can read the uri more than once and
  // sees the file's content as it is at read time.
  shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
  // Any query on the uri gets one row. Its only known column is DISPLAY_NAME at index 0, and
  // getString gives the file name whatever index is asked. Every other column name gives -1.
  shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() {
    override fun getColumnIndex(column: String) = if (column == OpenableColumns.DISPLAY_NAME) 0 else -1
    override fun moveToFirst() = true
    override fun getString(index: Int) = file.name
    override fun close() {}
  })
  // ACTION_VIEW carries the uri as its data, while ACTION_SEND carries it in the EXTRA_STREAM
  // extra.
  return if (view) Intent(Intent.ACTION_VIEW, uri) else Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)
}

/** The app's activity: as Flutter's does, it hands new intents and permission answers to the engine. */
class HostActivity : Activity() {
  /**
   * Set just after the activity is built and before any line is played. An intent or permission
   * answer arriving before that would throw on the uninitialized lateinit.
   */
  lateinit var binding: ActivityPluginBinding
  override fun onNewIntent(intent: Intent) { binding.newIntent(intent) }
  override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, grants: IntArray) { binding.permissionsResult(code, perms, grants) }
}

@RunWith(org.robolectric.RobolectricTestRunner::class)
class ExampleHost {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * It runs as a test so that Robolectric supplies the application and its shadows. Without a
   * calls file it prints a hint and passes.
   */
  @Test fun run() {
    val path = System.getProperty("calls")
    if (path.isNullOrBlank()) return println("No calls file: give one with -Dcalls=FILE")
    // Lines are trimmed, and blank and # lines are dropped, so n counts only real commands and n
    // == 0 is the first of them.
    val lines = File(path).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    // Registered before any call, so the plugin's calendar writes and printCalendar's queries
    // reach the same SQLite tables.
    Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    // Cold start: a first line @view or @send launches the app with that file.
    val first = lines.firstOrNull()?.let { fileIntent(app, it) }
    // setup() runs the activity through to resumed, so the plugin attaches to a live activity.
    // With no file to open, the app starts as it would from the launcher.
    val controller = Robolectric.buildActivity(HostActivity::class.java, first ?: Intent(Intent.ACTION_MAIN)).setup()
    val activity = controller.get()
    // One messenger serves both sides: the plugin sets its handler on it when attached, and the
    // loop below calls through it as Dart would.
    val messenger = BinaryMessenger()
    val engine = FlutterPluginBinding(app, messenger)
    val binding = ActivityPluginBinding(activity).also { activity.binding = it }
    val plugin = CookieBridgePlugin()
    plugin.onAttachedToEngine(engine)
    plugin.onAttachedToActivity(binding)
    // Holds the last permission-request intent the app started, until an @allow or @deny line
    // answers it.
    var asked: Intent? = null
    lines.forEachIndexed { n, line ->
      println("> $line")
      // The first word is either a command or the channel method, and the rest of the line is
      // parsed as JSON arguments. A word on its own sends JSON null.
      val word = line.substringBefore(' ')
      // A later @view or @send reaches the running activity as a new intent, which HostActivity
      // hands to the binding. On the first line it was already the launch intent, so it is not
      // sent again.
      when (word) {
        "@view", "@send" -> if (n > 0) controller.newIntent(fileIntent(app, line))
        // The user answers the system's permission screen; the activity hands the answer on.
        "@allow", "@deny" -> asked?.let {
          // The request intent lists the permissions asked for. On @allow they are granted before
          // the answer, so any permission check that runs while the answer is handled already sees
          // them.
          val perms = it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
          if (word == "@allow") shadowOf(app).grantPermissions(*perms)
          // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, with one entry
          // for each permission asked.
          val grants = IntArray(perms.size) { if (word == "@allow") 0 else -1 }
          shadowOf(activity).receiveResult(it, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants))
          // Cleared, so a second @allow with no new request only prints that none is pending.
          asked = null
        } ?: println("no permission request is pending")
        "@widget" -> shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, ComponentName(app, "${app.packageName}.AttendanceWidget"))
        "@exempt" -> shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        "@calendar" -> printCalendar()
        else -> messenger.call("cookie_bridge", word, dart(JSONTokener(line.substringAfter(' ', "null")).nextValue()), object : MethodChannel.Result {
          // Each reply is printed after its method word, so every output line can be matched to
          // the call that caused it.
          override fun success(result: Any?) = println("$word -> ${show(result)}")
          override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$word -> error $errorCode: $errorMessage")
          override fun notImplemented() = println("$word -> notImplemented")
        })
      }
      // Idling the main looper runs any work posted to the main thread before the results are
      // printed.
      shadowOf(android.os.Looper.getMainLooper()).idle()
      // Drains every activity started since the last line. A permission request is kept in asked,
      // so a later @allow or @deny can answer it.
      while (true) println("started: " + describe((shadowOf(app).nextStartedActivity ?: break)
        .also { if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) asked = it }))
      // Broadcasts are printed and then cleared, so each line shows only the ones it caused.
      shadowOf(app).broadcastIntents.forEach { println("broadcast: " + describe(it)) }
      shadowOf(app).clearBroadcastIntents()
    }
    // Detached from the activity first and then from the engine, the reverse of the order of
    // attaching.
    plugin.onDetachedFromActivity()
    plugin.onDetachedFromEngine(engine)
  }

  /** JSON as Dart's standard codec hands it over: lists, strings, numbers, booleans and null. */
  private fun dart(v: Any?): Any? = when (v) {
    is JSONArray -> List(v.length()) { dart(v.get(it)) }
    // JSON null arrives as JSONObject.NULL and is turned into Java null. A JSON object is not
    // turned into a map, so it reaches the plugin as a JSONObject.
    JSONObject.NULL -> null
    else -> v
  }

  /**
   * Byte arrays are shown by size only, other arrays by their content, and maps entry by entry
   * with each value shown the same way. For example, name=a.pdf with a 12-byte array prints as
   * {name=a.pdf, bytes=12 bytes}.
   */
  private fun show(v: Any?): String = when (v) {
    is ByteArray -> "${v.size} bytes"
    is IntArray -> v.contentToString()
    is Array<*> -> v.contentToString()
    is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
    else -> v.toString()
  }

  /** Action, data and flags, then each extra once (toUri leaves arrays out). */
  private fun describe(i: Intent) = Intent(i).replaceExtras(null as android.os.Bundle?).toUri(0) + (i.extras?.let { b -> " extras: " + b.keySet().joinToString { "$it=${show(b.get(it))}" } } ?: "")

  /** The calendars and their events, as a calendar app would show them. */
  private fun printCalendar() {
    val cr = app.contentResolver
    // Columns are read by their position in this projection: 0 is the id, 1 the display name, 2
    // the account type and 3 the time zone.
    cr.query(CalendarContract.Calendars.CONTENT_URI, arrayOf("_id", "calendar_displayName", "account_type", "calendar_timezone"), null, null, null)!!.use { c ->
      if (c.count == 0) println("calendar: none")
      while (c.moveToNext()) {
        println("calendar ${c.getLong(0)}: ${c.getString(1)} (${c.getString(2)}, ${c.getString(3)})")
        // With no projection, every column comes back in CalendarProvider's table order. Printing
        // from column 2 on skips _id and calendar_id, and events are listed in dtstart order.
        cr.query(CalendarContract.Events.CONTENT_URI, null, "calendar_id=?", arrayOf(c.getString(0)), "dtstart")!!.use { e ->
          while (e.moveToNext()) println("  event: " + (2 until e.columnCount).joinToString(", ") { "${e.getColumnName(it)}=${e.getString(it)}" })
        }
      }
    }
  }
}
