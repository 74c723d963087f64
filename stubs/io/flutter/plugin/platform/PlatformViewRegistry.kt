// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here: only what the
// plugins in this project use, written from their calls.
package io.flutter.plugin.platform

import android.content.Context

/** The view types plugins register; [createView] is the engine's part when Dart creates a view. */
class PlatformViewRegistry {
    /**
     * Flutter declares PlatformViewRegistry as an interface; this stub is a concrete class that
     * also does the engine's createView work.
     */
    private val factories = HashMap<String, PlatformViewFactory>()

    /** Returns false if [viewTypeId] already has a factory. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /** Creation params travel encoded through the factory's codec, as they would from Dart. */
    fun createView(viewTypeId: String, id: Int, context: Context, creationParams: Any?): PlatformView {
        val factory = factories[viewTypeId] ?: throw IllegalStateException("No factory for view type $viewTypeId")
        val args = factory.createArgsCodec?.let { it.decodeMessage(it.encodeMessage(creationParams)) }
        return factory.create(context, id, args)
    }
}
