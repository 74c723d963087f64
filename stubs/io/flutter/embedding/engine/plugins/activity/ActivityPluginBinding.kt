// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here: only what the
// plugins in this project use, written from their calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/** The Activity the engine is attached to. */
class ActivityPluginBinding(val activity: Activity)
