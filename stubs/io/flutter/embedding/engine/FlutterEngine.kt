// Stand-in for the Flutter engine: holds the messenger its channels use and the platform view registry.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

/**
 * Flutter's FlutterEngine needs a Context to be built; this one takes none.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()

    class DartExecutor { val binaryMessenger = BinaryMessenger() }

    class PlatformViewsController { val registry = PlatformViewRegistry() }
}
