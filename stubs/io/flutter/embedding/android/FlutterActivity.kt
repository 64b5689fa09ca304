// Stand-in for the Flutter host activity: onCreate starts an engine and lets the app configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

abstract class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * This is abstract here, while Flutter's FlutterActivity gives it a default body.
     */
    abstract fun configureFlutterEngine(flutterEngine: FlutterEngine)
}
