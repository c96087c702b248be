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
    val BgOuter = Color(0xFF06080C)
    val BgApp = Color(0xFF0D1017)
    val BgPanel = Color(0xFF141A26)
    val BgCard = Color(0xFF161D2B)
    val BgCardEnd = Color(0xFF121725)
    val BgQueue = Color(0xFF0F131B)
    val BgQueueItem = Color(0xFF161C28)

    val Border = Color(0xFF1F2737)
    val BorderStrong = Color(0xFF232C3E)
    val BorderHover = Color(0xFF3A4660)

    val TextPrimary = Color(0xFFE8EDF6)
    val TextSecondary = Color(0xFF8B94A8)
    val TextDim = Color(0xFF5A6478)
    val TextOnDark = Color(0xFFC6CFE0)

    val Accent = Color(0xFF3D7BFF)
    val AccentLight = Color(0xFF5B8CFF)
    val AccentText = Color(0xFF7FA6FF)
    val Success = Color(0xFF3DD68C)
    val SuccessDim = Color(0xFF10B981)
    val Danger = Color(0xFFF87171)

    val MicGradStart = Color(0xFF10B981)
    val MicGradEnd = Color(0xFF34D399)

    // 各页面读取的小写名，与上面同值（Theme.kt 读大写名）。
    val bgOuter = BgOuter
    val bgApp = BgApp
    val bgPanel = BgPanel
    val bgCard = BgCard
    val bgCardEnd = BgCardEnd
    val bgQueue = BgQueue
    val border = Border
    val borderStrong = BorderStrong
    val textPrimary = TextPrimary
    val textSecondary = TextSecondary
    val textDim = TextDim
    val textOnDark = TextOnDark
    val accent = Accent
    val accentLight = AccentLight
    val success = Success
    val danger = Danger
    val micGradStart = MicGradStart
    val micGradEnd = MicGradEnd
    // 滑块未激活轨道与刻度（SliderSection）
    val surface = BorderHover
    val textTertiary = TextDim
}
