/*
 * Drives CookieBridgePlugin over the "cookie_bridge" channel the way the Dart side would, with
 * Robolectric shadows answering for the system. Each test first calls attach, which registers
 * CalendarProvider, starts an activity and attaches the plugin to both engine and activity. The
 * helpers send and call then pass a method and its arguments through the shared messenger, and the
 * reply is captured in a Reply. Started activities, broadcasts and granted permissions are read
 * back from the application's shadow, and files are delivered with fileIntent from the example
 * host.
 */
package dev.attendance.cookie_bridge

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.CalendarContract
import android.provider.Settings
import android.webkit.CookieManager
import calendar.CalendarProvider
import fileIntent
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CookieBridgePluginTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The plugin sets its handler on this messenger when attached to the engine, so calls made after
   * detaching from the engine find no handler.
   */
  private val messenger = BinaryMessenger()
  private val engine = FlutterPluginBinding(app, messenger)
  private val plugin = CookieBridgePlugin()
  /**
   * Set by attach; tests use it to reattach the plugin and to feed it new intents and permission
   * answers.
   */
  private lateinit var binding: ActivityPluginBinding
  /**
   * The calendar pair: the calendar tests grant it, and the battery test uses it as a
   * declared-permission list that leaves out every other permission.
   */
  private val calPerms = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

  /** Attaches the plugin as the Flutter app does, the activity started with [intent]. */
  private fun attach(intent: Intent = Intent(Intent.ACTION_MAIN)) {
    // Registered before the activity starts, so every calendar query the plugin makes reaches
    // CalendarProvider's SQLite tables.
    Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    binding = ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java, intent).setup().get())
    plugin.onAttachedToEngine(engine)
    plugin.onAttachedToActivity(binding)
  }

  /**
   * value starts as "no reply", which tells a call the plugin has not answered yet apart from a
   * null reply. An error keeps only its code.
   */
  private class Reply : MethodChannel.Result {
    var value: Any? = "no reply"
    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
    override fun notImplemented() { value = "notImplemented" }
  }

  /**
   * send returns the Reply itself, so a test can hold on to it while the plugin waits, as calAsk
   * does until the permission answer arrives.
   */
  private fun send(method: String, args: Any? = null) = Reply().also { messenger.call("cookie_bridge", method, args, it) }
  private fun call(method: String, args: Any? = null) = send(method, args).value
  /**
   * Each call pops the next started activity in order, and gives null when none is left.
   */
  private fun started() = shadowOf(app).nextStartedActivity

  /**
   * Writes size zero bytes to a file in the cache dir and returns the file's path, ready for
   * fileIntent.
   */
  private fun file(name: String, size: Int) = File(app.cacheDir, name).apply { writeBytes(ByteArray(size)) }.path

  /**
   * Turns the handed file into its name paired with its byte count, so a.pdf of 12 bytes gives
   * "a.pdf" to 12. It gives null when no file is waiting.
   */
  private fun take() = (call("takeFile") as Map<*, *>?)?.let { it["name"] to (it["bytes"] as ByteArray).size }

  @Test fun loadAnswersOnTheChannelUntilDetached() {
    attach()
    assertEquals(Build.MANUFACTURER, call("maker"))
    // After detaching from the activity the channel still answers, and calAsk replies false.
    plugin.onDetachedFromActivity()
    assertEquals(false, call("calAsk"))
    plugin.onDetachedFromEngine(engine)
    // Once the plugin is detached from the engine its handler is gone, so the messenger's
    // missing-handler error comes back.
    assertEquals("error MissingPluginException", call("maker"))
  }

  @Test fun receiveFileAtColdStartAndWhileRunningOnce() {
    // The file arrives in the launch intent, before the plugin has attached.
    attach(fileIntent(app, "@view " + file("a.pdf", 12))!!)
    assertEquals("a.pdf" to 12, take())
    // Handed once, and the read intent is not read again when a config change reattaches.
    plugin.onDetachedFromActivityForConfigChanges()
    plugin.onReattachedToActivityForConfigChanges(binding)
    assertNull(call("takeFile"))
    binding.newIntent(fileIntent(app, "@send " + file("b.txt", 3))!!)
    // Over 5 MB it is dropped and the file before it is kept.
    binding.newIntent(fileIntent(app, "@send " + file("big.bin", 5 * 1024 * 1024 + 1))!!)
    // 5 MB here is 5 * 1024 * 1024 = 5242880 bytes, so big.bin at 5242881 bytes is one byte over.
    // b.txt, which came first, is what take returns.
    assertEquals("b.txt" to 3, take())
  }

  @Test fun getAndSetCookies() {
    attach()
    // With no cookie set, the reply is the empty string and not null.
    assertEquals("", call("get", "https://a.edu"))
    call("set", listOf("https://a.edu", "sid=1"))
    // Checked directly on CookieManager, so set is shown to write to the same cookie store that
    // WebView reads.
    assertEquals("sid=1", CookieManager.getInstance().getCookie("https://a.edu"))
  }

  @Test fun keepResetsOnlyNamedCookiesWithValuesWhole() {
    attach()
    // The value contains = signs; the last assertion checks that it comes back whole as ab== after
    // keep.
    call("set", listOf("https://a.edu", "sid=ab=="))
    call("set", listOf("https://a.edu", "theme=dark"))
    // Only sid is named, so theme is left as it was.
    call("keep", listOf("https://a.edu", listOf("sid")))
    // Re-set as Secure: plain http no longer sees it.
    assertEquals("theme=dark", call("get", "http://a.edu"))
    // After keep, sid comes after theme in the cookie string.
    assertEquals("theme=dark; sid=ab==", call("get", "https://a.edu"))
  }

  @Test fun openAndEmailStartActivities() {
    attach()
    call("open", "https://a.edu/x")
    val open = started()
    assertEquals(Intent.ACTION_VIEW to "https://a.edu/x", open.action to open.dataString)
    // Exactly this one flag, and no other.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.flags)
    call("email", listOf("me@a.edu", "Hi there", "x&y"))
    val mail = started()
    // The subject and body are percent-encoded, the space as %20 and & as %26, so the body cannot
    // start a new query field.
    assertEquals(Intent.ACTION_SENDTO to "mailto:me@a.edu?subject=Hi%20there&body=x%26y", mail.action to mail.dataString)
  }

  @Test fun makerAndDevice() {
    attach()
    assertEquals("${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}", call("device"))
  }

  @Test fun batteryExemptionAndSettingsScreens() {
    attach()
    // Robolectric's power manager starts with the app not exempt.
    assertEquals(false, call("batteryOk"))
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call("batteryOk"))
    call("batteryAsk")
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)
    call("appInfo")
    // The app-details screen is opened for the app's own package: uri.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", started().let { it.action to it.dataString })
    // Undeclared, batteryAsk falls back to the app-details screen.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = calPerms
    call("batteryAsk")
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
  }

  @Test fun calAskAsksOnceAndAnswersWithTheGrant() {
    attach()
    // The first request stays open. A second one, sent while it waits, is answered false at once,
    // so only one request reaches the activity.
    val denied = send("calAsk")
    assertEquals(false, call("calAsk"))
    // The test expects this request code on the activity's last permission request and answers
    // with the same code.
    assertEquals(7421, shadowOf(binding.activity).lastRequestedPermission.requestCode)
    // -1 for both permissions is a denial, so the first request, still waiting, gets false.
    binding.permissionsResult(7421, calPerms, intArrayOf(-1, -1))
    assertEquals(false, denied.value)
    val allowed = send("calAsk")
    // The grant is made before the answer arrives, as it is on a device.
    shadowOf(app).grantPermissions(*calPerms)
    binding.permissionsResult(7421, calPerms, intArrayOf(0, 0))
    assertEquals(true, allowed.value)
    // Once the permissions are granted, calAsk answers true at once.
    assertEquals(true, call("calAsk"))
  }

  /**
   * Drops column 0, the _id, and returns the rest of each row as strings in table order.
   */
  private fun rows(uri: android.net.Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
    List(c.count) { c.moveToNext(); (1 until c.columnCount).map { i -> c.getString(i) } }
  }
  /**
   * With _id dropped, index 2 is the calendars table's name column.
   */
  private fun calendar() = rows(CalendarContract.Calendars.CONTENT_URI).map { it[2] }
  private fun events() = rows(CalendarContract.Events.CONTENT_URI)

  @Test fun calWriteReplacesEventsAndCalRemoveDeletesCalendar() {
    attach()
    // Without calendar permission the write is refused with false.
    assertEquals(false, call("calWrite", listOf(listOf("A", 1, 2, "L", "D"))))
    shadowOf(app).grantPermissions(*calPerms)
    call("calWrite", listOf(listOf("A", 1, 2, "L", "D")))
    // The second write replaces the first, so only event B remains, in the one calendar. Int and
    // Long times are stored alike.
    assertEquals(true, call("calWrite", listOf(listOf("B", 3L, 4L, "Hall", "Exam"))))
    assertEquals(listOf("IIMM Buddy"), calendar())
    // The row holds calendar_id 1, then title, dtstart, dtend, location, description and the
    // device's default time zone.
    assertEquals(listOf(listOf("1", "B", "3", "4", "Hall", "Exam", java.util.TimeZone.getDefault().id)), events())
    // An empty list clears the events but keeps the calendar, which calRemove then deletes.
    call("calWrite", emptyList<Any>())
    assertEquals(emptyList<Any>(), events())
    call("calRemove")
    assertEquals(emptyList<Any>(), calendar())
  }

  @Test fun widgetBroadcastsOnlyWhenPlaced() {
    attach()
    // With no widget placed, nothing is broadcast.
    call("widget")
    assertEquals(emptyList<Intent>(), shadowOf(app).broadcastIntents)
    val cn = ComponentName(app, "${app.packageName}.AttendanceWidget")
    // Places widget id 5 for the app's AttendanceWidget provider.
    shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(5, cn)
    call("widget")
    val sent = shadowOf(app).broadcastIntents.single()
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE to cn, sent.action to sent.component)
    // The update names exactly the ids that were placed.
    assertEquals(listOf(5), sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
  }

  @Test fun unknownMethodAndWrongArgument() {
    attach()
    assertEquals("notImplemented", call("fly"))
    // A non-string url for get is answered with the error code cookie.
    assertEquals("error cookie", call("get", 42))
  }
}
