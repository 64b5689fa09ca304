package app.video

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView

/**
 * Wraps a single layout, so the container getters always return the same FrameLayout instances.
 */
class VideoPlatformView(context: Context) : PlatformView {
    // Create the VideoCallLayout programmatically
    private val layout: VideoCallLayout = VideoCallLayout(context)

    // Delegate methods to the layout
    fun getPublisherContainer(): FrameLayout {
        return layout.getPublisherContainer()
    }

    fun getSubscriberContainer(): FrameLayout {
        return layout.getSubscriberContainer()
    }

    override fun dispose() {
        // Don't clear the static instance here to maintain singleton behavior
    }

    /**
     * Always the same layout object, which can sit in only one parent view at a time.
     */
    override fun getView(): View {
        return layout
    }
}
