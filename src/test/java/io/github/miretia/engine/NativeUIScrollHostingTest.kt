/*
 * Drives a NativeUIScrollHosting that wraps a clickable plain view beside a recording WebView
 * under a padded root, feeding the host synthetic touches and checking where each event ends up. A
 * tap is expected to stay with the content. A drag past the touch slop is expected to be
 * re-dispatched to the WebView in the WebView's own coordinates, and NativeUIWindowInteraction is
 * expected to hold that drag until the up.
 */
package io.github.miretia.engine

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeUIScrollHostingTest {
    /**
     * Keeps the masked actions that reach onTouchEvent apart from copies of the events dispatched
     * to the view, so each kind of delivery can be checked on its own.
     */
    inner class RecordingWebView : WebView(activity) {
        val shown = mutableListOf<Int>()
        val dispatched = mutableListOf<MotionEvent>()
        override fun onTouchEvent(event: MotionEvent): Boolean = shown.add(event.actionMasked)
        override fun dispatchTouchEvent(event: MotionEvent): Boolean = dispatched.add(MotionEvent.obtain(event))
    }

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * This is set by any request to stop intercepting and is never reset, so it only shows that
     * such a request happened.
     */
    var disallowed = false
    val root = object : FrameLayout(activity) {
        override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
            if (disallow) disallowed = true
            super.requestDisallowInterceptTouchEvent(disallow)
        }
    }
    val webView = RecordingWebView()
    var clicks = 0
    val content = View(activity).apply { setOnClickListener { clicks++ } }
    val host = NativeUIScrollHosting(webView, content)
    /**
     * A down at y 60 followed by a move to far covers one pixel more than the slop, so the move
     * counts as a drag.
     */
    val far = 61f + ViewConfiguration.get(activity).scaledTouchSlop

    init {
        // The padding moves the WebView away from the root's origin, so passing a raw y through
        // unchanged would fail the coordinate check.
        root.setPadding(0, 30, 0, 0)
        root.addView(webView)
        root.addView(host)
        activity.setContentView(root)
        // Runs queued main-thread work, including layout, so the views have positions before any
        // touch.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun touch(action: Int, y: Float, time: Long = 0) =
        host.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 50f, y, 0))

    fun drag() {
        touch(ACTION_DOWN, 60f)
        touch(ACTION_MOVE, far, 10)
    }

    @Test
    fun tapStaysWithContent() {
        touch(ACTION_DOWN, 60f)
        touch(ACTION_UP, 60f, 50)
        // The click listener runs only after queued work is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, clicks)
        assertEquals(listOf(ACTION_DOWN, ACTION_CANCEL), webView.shown)
        assertTrue(webView.dispatched.isEmpty())
    }

    @Test
    fun dragIsHandedToWebView() {
        drag()
        val location = IntArray(2).also { webView.getLocationOnScreen(it) }
        val events = webView.dispatched
        assertEquals(listOf(ACTION_DOWN, ACTION_MOVE), events.map { it.actionMasked })
        assertEquals(listOf(60f, far).map { it - location[1] }, events.map { it.y })
        assertTrue(disallowed)
        // dx stays 0 because x never changes, and dy is far minus 60.
        assertEquals(NativeUIWindowInteraction.Drag(50f, 60f, 0f, far - 60f, webView), NativeUIWindowInteraction.drag)
        assertEquals(host, NativeUIWindowInteraction.touchedHost)
        touch(ACTION_UP, far, 20)
        assertEquals(ACTION_UP, events.last().actionMasked)
        assertNull(NativeUIWindowInteraction.touchedHost)
        assertNull(NativeUIWindowInteraction.drag)
    }

    @Test
    fun ownsOnlyItsWebView() {
        assertTrue(NativeUIScrollHosting.owns(content, webView))
        assertTrue(NativeUIScrollHosting.owns(host, webView))
        assertFalse(NativeUIScrollHosting.owns(content, WebView(activity)))
        assertFalse(NativeUIScrollHosting.owns(root, webView))
    }

    @Test
    fun touchesThatNeverDrag() {
        touch(ACTION_DOWN, 60f)
        // This move comes only at the long-press timeout, so it is expected not to start a drag.
        touch(ACTION_MOVE, far, ViewConfiguration.getLongPressTimeout().toLong())

        touch(ACTION_DOWN, 60f) // then a second finger before any drag
        val ids = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val points = Array(2) { MotionEvent.PointerCoords().apply { x = 50f + it * 20; y = 60f } }
        val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // A second pointer with id 1 at x 70 lands before the slop is passed, so the later move
        // must not start a drag.
        host.dispatchTouchEvent(MotionEvent.obtain(0, 5, secondDown, 2, ids, points, 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(ACTION_MOVE, far, 10)

        // With the root scaled, no drag is expected either, so all three cases together leave the
        // dispatch list empty.
        root.scaleX = 2f
        drag()
        assertTrue(webView.dispatched.isEmpty())

        root.scaleX = 1f
        content.visibility = View.INVISIBLE
        // With invisible content, the host is expected not to take the down.
        assertFalse(touch(ACTION_DOWN, 60f))
    }

    @Test
    fun detachingMidDragCancels() {
        drag()
        // Removing the host in the middle of a drag is expected to send a cancel to the WebView.
        root.removeView(host)
        assertEquals(ACTION_CANCEL, webView.dispatched.last().actionMasked)
    }
}
