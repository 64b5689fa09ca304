/*
 * Inflates video_call_layout into itself and hands out its two FrameLayouts, one for the remote
 * view and one for the local camera view.
 */
package app.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vFairs.mobileAppV2.R

class VideoCallLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val inflater = LayoutInflater.from(context)
    /**
     * With attachToRoot true the call returns this layout itself, so the lookups below search the
     * inflated children.
     */
    private val parent: View = inflater.inflate(R.layout.video_call_layout, this, true)
    private val subscriberContainer: FrameLayout = parent.findViewById(R.id.subscriberContainer)
    private val publisherContainer: FrameLayout = parent.findViewById(R.id.publisherContainer)

    fun getPublisherContainer(): FrameLayout {
        return publisherContainer
    }

    fun getSubscriberContainer(): FrameLayout {
        return subscriberContainer
    }

}
