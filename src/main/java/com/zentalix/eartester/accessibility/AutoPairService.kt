/*
 * Accessibility service that the guide page asks the worker to enable. While a test runs
 * (DoubleTapBridge.testingActive), each window event is searched for the confirm button of the
 * system's Bluetooth pairing prompt ("配对" / "Pair"), which is clicked, so headsets pair one after
 * another without a hand on the phone.
 */
package com.zentalix.eartester.accessibility

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.zentalix.eartester.core.audio.DoubleTapBridge

/** 自动点击系统蓝牙配对确认框的「配对」按钮（仅测试进行中）。 */
class AutoPairService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!DoubleTapBridge.testingActive) return
        val root = rootInActiveWindow ?: return
        findConfirm(root)?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    override fun onInterrupt() {}

    /** 深度优先找文字恰为确认词、可点击的节点。 */
    private fun findConfirm(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val text = node.text?.toString()?.trim()
        if (node.isClickable && CONFIRM_TEXTS.any { it.equals(text, ignoreCase = true) }) return node
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            findConfirm(child)?.let { return it }
        }
        return null
    }

    companion object {
        private val CONFIRM_TEXTS = listOf("配对", "Pair")
    }
}
