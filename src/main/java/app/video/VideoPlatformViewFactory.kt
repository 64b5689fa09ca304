package app.video

import android.content.Context
import android.view.ViewGroup
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VideoPlatformViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    
    companion object {
        /**
         * One view per process, shared by every create call and controller; the first context
         * given is kept.
         */
        private lateinit var view: VideoPlatformView
        
        fun getOrCreateView(context: Context?): VideoPlatformView {
            if (!::view.isInitialized) {
                // A null context on the first call throws NullPointerException.
                view = VideoPlatformView(context!!)
            }
            return view
        }
    }
    
    /**
     * The one view may still sit in the parent of a view Flutter has not yet taken down; it is
     * taken out of that parent so that Flutter can add it to the new one.
     */
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val platformView = getOrCreateView(context)
        (platformView.getView().parent as? ViewGroup)?.removeView(platformView.getView())
        return platformView
    }
}
