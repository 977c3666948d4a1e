// Stand-in for the Flutter embedding's io.flutter.plugin.common types, plus the engine's part: a
// messenger that hands a call from Dart on a channel to the handler that was set. No codec: the
// arguments and replies are the Java values the standard codec would give.
package io.flutter.plugin.common

import android.content.Intent

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** The engine's part: Dart calls [method] on [channel]; the reply goes to [result]. */
  fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
    val handler = handlers[channel]
      ?: return result.error("MissingPluginException", "No handler is set on channel $channel", null)
    // A handler that throws passes the exception straight up to the caller here. Flutter's
    // MethodChannel catches it and replies with an error whose code is "error".
    handler.onMethodCall(MethodCall(method, arguments), result)
  }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }
}

interface PluginRegistry {
  interface NewIntentListener {
    fun onNewIntent(intent: Intent): Boolean
  }

  interface RequestPermissionsResultListener {
    fun onRequestPermissionsResult(code: Int, perms: Array<out String>, grants: IntArray): Boolean
  }
}
