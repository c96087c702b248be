/*
 * Fixed palette of Compose Color values built from ARGB hex literals; Theme.kt maps several of
 * them into the Material dark scheme, while others, such as the borders and the gradient pair, are
 * not part of it.
 */
package com.zentalix.eartester.ui.theme

import androidx.compose.ui.graphics.Color

/** UI 配色常量 */
object C {
    /**
     * Values are created once when the object initializes and are shared by every reader.
     */
    val bgOuter = Color(0xFF06080C)
    val bgApp = Color(0xFF0D1017)
    val bgPanel = Color(0xFF141A26)
    val bgCard = Color(0xFF161D2B)
    val bgCardEnd = Color(0xFF121725)
    val bgQueue = Color(0xFF0F131B)
    val bgQueueItem = Color(0xFF161C28)

    val border = Color(0xFF1F2737)
    val borderStrong = Color(0xFF232C3E)
    val borderHover = Color(0xFF3A4660)

    val textPrimary = Color(0xFFE8EDF6)
    val textSecondary = Color(0xFF8B94A8)
    val textDim = Color(0xFF5A6478)
    val textOnDark = Color(0xFFC6CFE0)

    val accent = Color(0xFF3D7BFF)
    val accentLight = Color(0xFF5B8CFF)
    val accentText = Color(0xFF7FA6FF)
    val success = Color(0xFF3DD68C)
    val successDim = Color(0xFF10B981)
    val danger = Color(0xFFF87171)

    val micGradStart = Color(0xFF10B981)
    val micGradEnd = Color(0xFF34D399)

    // 滑块未激活轨道与刻度（SliderSection）
    val surface = borderHover
    val textTertiary = textDim
}
