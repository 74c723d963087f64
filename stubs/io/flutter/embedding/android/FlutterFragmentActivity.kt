// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here: only what the
// plugins in this project use, written from their calls.
package io.flutter.embedding.android

import androidx.fragment.app.FragmentActivity

/** The host Activity of a Flutter app; here only its type matters. */
open class FlutterFragmentActivity : FragmentActivity()
