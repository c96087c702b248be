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

    // 各页面读取的小写名，与上面同值（Theme.kt 读大写名）；JvmName 免得与大写名的 getter 同名。
    @get:JvmName("bgOuterL") val bgOuter = BgOuter
    @get:JvmName("bgAppL") val bgApp = BgApp
    @get:JvmName("bgPanelL") val bgPanel = BgPanel
    @get:JvmName("bgCardL") val bgCard = BgCard
    @get:JvmName("bgCardEndL") val bgCardEnd = BgCardEnd
    @get:JvmName("bgQueueL") val bgQueue = BgQueue
    @get:JvmName("borderL") val border = Border
    @get:JvmName("borderStrongL") val borderStrong = BorderStrong
    @get:JvmName("textPrimaryL") val textPrimary = TextPrimary
    @get:JvmName("textSecondaryL") val textSecondary = TextSecondary
    @get:JvmName("textDimL") val textDim = TextDim
    @get:JvmName("textOnDarkL") val textOnDark = TextOnDark
    @get:JvmName("accentL") val accent = Accent
    @get:JvmName("accentLightL") val accentLight = AccentLight
    @get:JvmName("successL") val success = Success
    @get:JvmName("dangerL") val danger = Danger
    @get:JvmName("micGradStartL") val micGradStart = MicGradStart
    @get:JvmName("micGradEndL") val micGradEnd = MicGradEnd
    // 滑块未激活轨道与刻度（SliderSection）
    val surface = BorderHover
    val textTertiary = TextDim
}
