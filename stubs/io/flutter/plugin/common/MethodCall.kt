// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here: only what the
// plugins in this project use, written from their calls.
package io.flutter.plugin.common

/** One method invocation arriving over a MethodChannel: its name and its decoded arguments. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
