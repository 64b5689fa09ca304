// Stand-in for the obfuscated library type z7.a_2: the closure that draws one page's image for
// printImageWithClosures (a null image means the page could not be drawn).
@file:Suppress("ClassName")

package z7

import android.graphics.Bitmap

fun interface a_2 {
    fun a(): Bitmap?
}
