/*
 * A frame layout wraps one native view that sits above a WebView and watches each one-finger
 * gesture. On down, it saves a copy of the event, shows the WebView a down followed by a cancel,
 * and lets the child handle the touch. When a move qualifies as a drag, the saved down is replayed
 * to the WebView and every later event is forwarded in WebView-local coordinates. The saved down
 * and the dragging flag are cleared by reset on up, cancel, a new down and detach.
 */
package io.github.miretia.engine

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Hosts a native view over a WebView. Once a one-finger touch moves past the touch slop
 * before the long-press timeout, the gesture is handed to the WebView as a drag.
 */
class NativeUIScrollHosting(
    private val webView: WebView,
    content: View,
) : FrameLayout(content.context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * A copy that this view owns and must recycle; while it is null, onTouchEvent falls back to
     * the default handling.
     */
    private var down: MotionEvent? = null
    private var dragging = false

    init {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                // Returning false here means this view takes no part in the gesture, so it gets
                // none of the gesture's later events.
                if (getChildAt(0)?.isShown != true) return false
                NativeUIWindowInteraction.nativeTouch(this, true)
                // Only track the gesture when both hierarchies are untransformed, so raw
                // screen coordinates map directly onto the WebView.
                if (
                    !webView.isAttachedToWindow ||
                    webView.windowToken != windowToken ||
                    !translationOnly(this) ||
                    !translationOnly(webView)
                ) {
                    return super.dispatchTouchEvent(event)
                }
                down = MotionEvent.obtain(event)
                // Show the down to the WebView and cancel it right away.
                val copy = MotionEvent.obtain(event)
                val viewLocation = IntArray(2)
                webView.getLocationOnScreen(viewLocation)
                try {
                    // Subtracting the WebView's screen position from the raw point gives local
                    // coordinates; for example, raw (300, 500) with the WebView at (0, 200)
                    // becomes (300, 300).
                    copy.setLocation(event.rawX - viewLocation[0], event.rawY - viewLocation[1])
                    webView.onTouchEvent(copy)
                    copy.action = MotionEvent.ACTION_CANCEL
                    webView.onTouchEvent(copy)
                } finally {
                    copy.recycle()
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger drops the pending one-finger drag.
                if (!dragging) {
                    down?.recycle()
                    down = null
                }
            }
        }
        return try {
            super.dispatchTouchEvent(event)
        } finally {
            // Running reset in finally clears the state even if a child throws.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                reset()
            }
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Returning true makes the child receive ACTION_CANCEL, and the rest of the gesture goes
        // to onTouchEvent.
        if (!beginDrag(event)) return false
        forward(event)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (down == null) return super.onTouchEvent(event)
        if (beginDrag(event)) forward(event)
        // Returning true keeps the tracked gesture coming here.
        return true
    }

    private fun beginDrag(event: MotionEvent): Boolean {
        if (dragging) return true
        val start = down ?: return false
        if (event.actionMasked != MotionEvent.ACTION_MOVE || event.pointerCount != 1) return false
        // A touch held past the long-press timeout never becomes a drag.
        if (event.eventTime - start.eventTime >= ViewConfiguration.getLongPressTimeout()) return false
        val dx = event.rawX - start.rawX
        val dy = event.rawY - start.rawY
        // Squared distances avoid a square root; with a slop of 24, a move of dx 15 and dy 20
        // gives 625, which is more than 576, so the drag starts.
        if (dx * dx + dy * dy <= touchSlop * touchSlop) return false
        dragging = true
        // This stops ancestors from intercepting the drag.
        parent?.requestDisallowInterceptTouchEvent(true)
        NativeUIWindowInteraction.beforeNativeScroll(
            this,
            NativeUIWindowInteraction.Drag(start.rawX, start.rawY, dx, dy, webView),
        )
        // The saved down is replayed first so the WebView sees a gesture that starts at the
        // original point; the caller then forwards the current move.
        forward(start)
        return true
    }

    private fun forward(event: MotionEvent) {
        if (!webView.isAttachedToWindow) return
        val viewLocation = IntArray(2)
        webView.getLocationOnScreen(viewLocation)
        val copy = MotionEvent.obtain(event)
        try {
            copy.setLocation(event.rawX - viewLocation[0], event.rawY - viewLocation[1])
            webView.dispatchTouchEvent(copy)
        } finally {
            copy.recycle()
        }
    }

    private fun reset() {
        NativeUIWindowInteraction.nativeTouch(this, false)
        down?.recycle()
        down = null
        dragging = false
    }

    override fun onDetachedFromWindow() {
        if (dragging && webView.isAttachedToWindow) {
            val now = SystemClock.uptimeMillis()
            // The cancel ends the WebView's open drag; its downTime comes from the saved down, or
            // from now if there is none.
            val cancel = MotionEvent.obtain(down?.downTime ?: now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
            try {
                webView.dispatchTouchEvent(cancel)
            } finally {
                cancel.recycle()
            }
        }
        reset()
        super.onDetachedFromWindow()
    }

    /**
     * This walks up through the View parents; each one must be unscaled and unrotated, while
     * translation is allowed because screen locations already include it.
     */
    private fun translationOnly(view: View): Boolean = generateSequence(view) { it.parent as? View }
        .all { ancestor ->
            ancestor.scaleX == 1f &&
                ancestor.scaleY == 1f &&
                ancestor.rotation == 0f &&
                ancestor.rotationX == 0f &&
                ancestor.rotationY == 0f
        }

    companion object {
        /**
         * True when the view or any ancestor is a host for this exact WebView instance.
         */
        fun owns(view: View, webView: WebView): Boolean = generateSequence(view) { it.parent as? View }
            .filterIsInstance<NativeUIScrollHosting>()
            .any { it.webView === webView }
    }
}
