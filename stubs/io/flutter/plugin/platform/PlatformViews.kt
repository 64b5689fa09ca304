// Stand-in for the Flutter engine's platform views: a native view shown inside the Flutter UI, the
// factory that makes it, and the registry that keeps factories by view type id.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

/** [createArgsCodec] is the codec the creation arguments would be decoded with. */
abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /** False when [viewTypeId] already has a factory. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /** Dart side: asks for a view of [viewTypeId], as a platform view widget does. */
    fun createView(viewTypeId: String, context: Context, viewId: Int, args: Any?): PlatformView =
        factories[viewTypeId]?.create(context, viewId, args)
            ?: throw IllegalArgumentException("no factory for $viewTypeId")
}
