/*
 * Builds one StoryWidgetView per platform view request, passing the shared messenger, the view id
 * and the codec-decoded arguments cast to a string-keyed map.
 */
package cytezo

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class StoryViewFactory(val messenger: BinaryMessenger): PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, id: Int, args: Any?): PlatformView {
        val params = args as Map<String, Any>
        return StoryWidgetView(context!!, messenger, id, params)
    }
}
