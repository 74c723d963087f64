// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here: only what the
// plugins in this project use, written from their calls.
package io.flutter.embedding.engine.plugins.activity

/** A plugin told when the engine's Activity comes and goes. */
interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
