/*
 * Checks that AutoPairService clicks the pair button of a pairing prompt only while
 * DoubleTapBridge reports testing active. The same window-state event is sent before and after
 * testing is switched on, and only the pair node may record a click. tearDown switches testing off
 * again.
 */
package com.zentalix.eartester.accessibility

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.zentalix.eartester.core.audio.DoubleTapBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoPairServiceTest {
    private fun node(text: String, clickable: Boolean) = AccessibilityNodeInfo.obtain().apply {
        this.text = text
        isClickable = clickable
    }

    @After
    fun tearDown() { DoubleTapBridge.setTestingActive(false) }

    @Test
    fun confirmsPairingPromptOnlyWhileTesting() {
        val title = node("要与 Buds 配对吗？", false)
        val cancel = node("取消", true)
        val pair = node("配对", true)
        val root = node("", false)
        // The title, cancel and pair nodes hang under an empty-text root that becomes the
        // service's active window root.
        listOf(title, cancel, pair).forEach { shadowOf(root).addChild(it) }
        val service = Robolectric.setupService(AutoPairService::class.java)
        shadowOf(service).setRootInActiveWindow(root)
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)

        service.onAccessibilityEvent(event)
        // With testing off, no node may be touched.
        assertEquals(emptyList<Int>(), shadowOf(pair).performedActions)

        DoubleTapBridge.setTestingActive(true)
        service.onAccessibilityEvent(event)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(pair).performedActions)
        // Summing the two lists checks title and cancel at once: both must stay without actions.
        assertEquals(emptyList<Int>(), shadowOf(cancel).performedActions + shadowOf(title).performedActions)
    }
}
