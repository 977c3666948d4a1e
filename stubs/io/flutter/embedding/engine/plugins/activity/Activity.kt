// Stand-in for the Flutter embedding's activity plugin types, plus the engine's part: a binding that
// hands the activity's new intents and permission answers to the listeners that were added.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry.NewIntentListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)
  fun onDetachedFromActivityForConfigChanges()
  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
  fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
  private val intentListeners = ArrayList<NewIntentListener>()
  /**
   * permissionsResult stops at the first listener that returns true. Flutter's engine offers the
   * answer to every listener and returns whether any of them used it.
   */
  private val permissionListeners = ArrayList<RequestPermissionsResultListener>()

  fun addOnNewIntentListener(listener: NewIntentListener) { intentListeners.add(listener) }
  fun addOnRequestPermissionsResultListener(listener: RequestPermissionsResultListener) { permissionListeners.add(listener) }

  /** The engine's part: the activity got a new intent. True when a listener handled it. */
  fun newIntent(intent: Intent): Boolean = intentListeners.any { it.onNewIntent(intent) }

  /** The engine's part: the user answered a permission request. */
  fun permissionsResult(code: Int, perms: Array<out String>, grants: IntArray): Boolean =
    permissionListeners.any { it.onRequestPermissionsResult(code, perms, grants) }
}
