package io.github.miretia.engine

import android.view.View
import android.webkit.WebView

/**
 * Window-wide record of the touch on hosted native content. A host updates it before the WebView
 * sees the touch's events, so the rest of the program can tell those WebView touches apart.
 */
object NativeUIWindowInteraction {
    /** The down's raw screen point, the move since it, and the WebView that takes the drag. */
    data class Drag(val rawX: Float, val rawY: Float, val dx: Float, val dy: Float, val webView: WebView)

    /** The host whose native content the current touch landed on, or null when none is. */
    var touchedHost: View? = null
        private set

    /** The drag that the touched host handed to its WebView, or null before it hands one over. */
    var drag: Drag? = null
        private set

    fun nativeTouch(host: View, active: Boolean) {
        if (active) {
            touchedHost = host
        } else if (touchedHost === host) {
            // One host's reset must not wipe another host's touch.
            touchedHost = null
            drag = null
        }
    }

    fun beforeNativeScroll(host: View, drag: Drag) {
        this.drag = drag
    }
}
