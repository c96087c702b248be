/*
 * Builds the tester's main screen from a TestViewModel.UiState snapshot: a row of three summary
 * cards above a key-test panel that fills the rest of the window height. The composables only read
 * state, and taps go back only through vm.simulateKey(label) and vm.toggleMic(). Which buttons
 * look lit comes from state.keyLit and state.micRunning on the next recomposition. The panel's
 * layout and its one-line rule text are both chosen by state.testMode, with branches for 1, 2 and
 * any other value. KeyButton and MicButton share the same shape, border and click chain, so all
 * cells look alike.
 */
package com.zentalix.eartester.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentalix.eartester.ui.theme.C
import com.zentalix.eartester.ui.viewmodel.TestViewModel

/**
 * Root screen composable. The caller's modifier sizes the outer Box. The Column inside is centred
 * at the top and never grows wider than 820dp, so on wide windows the sides stay empty.
 */
@Composable
fun Workspace(
    state: TestViewModel.UiState,
    vm: TestViewModel,
    modifier: Modifier = Modifier,
) {
    // 顶部居中：最大宽度 820dp，竖向铺满窗口。
    Box(modifier = modifier, contentAlignment = Alignment.TopCenter) {
        // The padding comes after widthIn, so it sits inside the 820dp cap. Content is therefore
        // at most 796dp wide (820 minus 2×12).
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(max = 820.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 三张数据卡，固定高度
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights 1.8 : 1 : 1 share the width left after the two 8dp gaps. At the full
                // 796dp that leaves 780dp, so the device card gets about 369dp and each of the
                // other two about 205dp.
                DataCard("设备", state.currentName,
                    fontSize = 24.sp,
                    modifier = Modifier.weight(1.8f))
                // The empty unit argument means no unit text or spacer is drawn next to the value.
                DataCard("电量", state.battery, "",
                    modifier = Modifier.weight(1f))
                DataCard("信号", state.rssi, "",
                    modifier = Modifier.weight(1f))
            }
            // 按键测试大区域：随窗口铺满，内部按钮也拉伸
            KeySection(
                state = state,
                vm = vm,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** 数据卡片 */
@Composable
fun DataCard(
    label: String,
    value: String,
    unit: String = "",
    fontSize: TextUnit = 24.sp,
    modifier: Modifier = Modifier,
) {
    // The modifier order matters here. clip comes before background so the fill is rounded, and
    // padding comes last so the text sits inside the 1dp border. The fixed 70dp height keeps all
    // three cards the same height whatever their font size.
    Column(
        modifier = modifier
            .height(70.dp)
            .clip(RoundedCornerShape(12.dp))
            // 设备/电量/信号卡：线性渐变背景
            .background(
                Brush.linearGradient(
                    listOf(C.bgCard, C.bgCardEnd)
                )
            )
            .border(1.dp, C.border, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // With SpaceBetween, the label is pinned to the top of the card and the value row to the
        // bottom.
        Text(label, color = C.textDim, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        // Bottom alignment lines the smaller unit text up with the foot of the larger value text.
        // The 2dp bottom padding on the unit lifts it slightly.
        Row(verticalAlignment = Alignment.Bottom) {
            // maxLines = 1 keeps a long value from wrapping, which would overflow the fixed-height
            // card.
            Text(
                value,
                color = C.success,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            if (unit.isNotEmpty()) {
                Spacer(Modifier.width(4.dp))
                Text(unit,
                    modifier = Modifier.padding(bottom = 2.dp),
                    color = C.textDim, fontSize = 14.sp)
            }
        }
    }
}

/** 按键测试区（核心）：撑满剩余空间，按钮拉伸 */
@Composable
fun KeySection(
    state: TestViewModel.UiState,
    vm: TestViewModel,
    modifier: Modifier = Modifier,
) {
    // The panel receives weight(1f) from Workspace. It is the only weighted child there, so it
    // takes all the height left below the 70dp card row and the 8dp gap.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(C.bgPanel)
            .border(1.dp, C.border, RoundedCornerShape(12.dp))
            .padding(10.dp),
    ) {
        // 当前通过标准随模式变化
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("按键反馈测试", color = C.textOnDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            // The same testMode values are matched again below to pick the button layout. Any new
            // mode needs a case in both places, or the text and the buttons will disagree.
            val rule = when (state.testMode) {
                1 ->
                    "按播放/暂停键测麦 · 再按退出"
                2 ->
                    "按耳机按键闪亮即通过 · 单击播放/暂停键测麦 · 再按退出"
                else -> "按耳机按键闪亮即通过 · 双击上/下曲进测麦 · 播放/暂停键退测麦"
            }
            // With a single line, the longer rules are cut off when the panel is narrow.
            Text(rule, color = C.textDim, fontSize = 10.sp, maxLines = 1)
        }
        Spacer(Modifier.height(7.dp))

        // Every branch gives its rows weight(1f), so the buttons stretch to fill the panel height
        // instead of keeping a fixed size.
        when (state.testMode) {
            // Three equal columns. The first two each stack two key buttons that split the column
            // height, and the third holds a single full-height merged button.
            1 -> {
                // 上一曲/音量加、下一曲/音量减两列各自独立按键反馈 + 合并键「播放/暂停」承载测麦。
                // 两列与合并键等宽（weight 等分），合并键高度与两列同高。
                Row(
                    modifier = Modifier.weight(1f), // 占满剩余空间
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each label doubles as the key passed to vm.simulateKey and looked up in
                        // state.keyLit. The strings must match exactly, or taps will not light the
                        // button.
                        KeyButton("上一曲", Icons.Default.SkipPrevious, state.keyLit.contains("上一曲"),
                            Modifier.weight(1f).fillMaxWidth()) { vm.simulateKey("上一曲") }
                        KeyButton("音量加", Icons.Default.VolumeUp, state.keyLit.contains("音量加"),
                            Modifier.weight(1f).fillMaxWidth()) { vm.simulateKey("音量加") }
                    }
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        KeyButton("下一曲", Icons.Default.SkipNext, state.keyLit.contains("下一曲"),
                            Modifier.weight(1f).fillMaxWidth()) { vm.simulateKey("下一曲") }
                        KeyButton("音量减", Icons.Default.VolumeDown, state.keyLit.contains("音量减"),
                            Modifier.weight(1f).fillMaxWidth()) { vm.simulateKey("音量减") }
                    }
                    // 合并键「播放/暂停」=测麦按钮，与两列按键同高（fillMaxHeight）
                    MergeKeyButton(
                        state.keyLit.contains("播放/暂停") || state.micRunning,
                        Modifier.weight(1f).fillMaxHeight(),
                        { vm.toggleMic() },
                    )
                }
            }
            // Here the merged button lights only from state.micRunning. A "播放/暂停" entry in keyLit
            // has no visible effect in this mode.
            2 -> {
                // 合并键方案：播放/暂停键兼「测麦」，无独立测麦按钮，也无音量键。
                // 三格 weight 等分，等高。
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // No fillMaxWidth is needed because the weight alone gives each cell a third
                    // of the row width.
                    KeyButton("上一曲", Icons.Default.SkipPrevious, state.keyLit.contains("上一曲"),
                        Modifier.weight(1f)) { vm.simulateKey("上一曲") }
                    KeyButton("下一曲", Icons.Default.SkipNext, state.keyLit.contains("下一曲"),
                        Modifier.weight(1f)) { vm.simulateKey("下一曲") }
                    // 合并键：测麦进行中点亮
                    MergeKeyButton(
                        state.micRunning,
                        Modifier.weight(1f),
                        { vm.toggleMic() },
                    )
                }
            }
            else -> {
                // 两行各三格等分：上一曲/下一曲/播放暂停 + 音量加/减/测麦键，填满剩余高度随窗口拉伸。
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first of two equal-height rows. Play/pause is an ordinary key button
                    // here, and the mic gets its own MicButton in the second row.
                    KeyButton("上一曲", Icons.Default.SkipPrevious, state.keyLit.contains("上一曲"),
                        Modifier.weight(1f)) { vm.simulateKey("上一曲") }
                    KeyButton("下一曲", Icons.Default.SkipNext, state.keyLit.contains("下一曲"),
                        Modifier.weight(1f)) { vm.simulateKey("下一曲") }
                    KeyButton("播放/暂停", Icons.Default.PlayArrow, state.keyLit.contains("播放/暂停"),
                        Modifier.weight(1f)) { vm.simulateKey("播放/暂停") }
                }
                // The two rows have the same weight, so they split the height left after this 8dp
                // gap evenly.
                Spacer(Modifier.height(8.dp))
                // 音量加/减 + 测麦键 均分
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    KeyButton("音量加", Icons.Default.VolumeUp, state.keyLit.contains("音量加"),
                        Modifier.weight(1f)) { vm.simulateKey("音量加") }
                    KeyButton("音量减", Icons.Default.VolumeDown, state.keyLit.contains("音量减"),
                        Modifier.weight(1f)) { vm.simulateKey("音量减") }
                    // MicButton and the key buttons all toggle through the view model. Their lit
                    // state shows only after the view model updates state and the screen
                    // recomposes.
                    MicButton(state.micRunning, Modifier.weight(1f)) { vm.toggleMic() }
                }
            }
        }
    }
}

/** 按键灯：点亮时高亮 + 图标+标签，高度随窗口拉伸。 */
@Composable
fun KeyButton(
    label: String,
    icon: ImageVector,
    lit: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A two-stop gradient with the same colour on both stops gives a flat fill, chosen by lit.
    // clickable comes after clip, so the touch ripple stays inside the rounded corners.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (lit) Brush.verticalGradient(listOf(C.success, C.success))
                else Brush.verticalGradient(listOf(C.borderStrong, C.borderStrong))
            )
            .border(1.dp, if (lit) C.success else C.borderStrong, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon has no content description, so only the text label below it describes the
        // button to accessibility services.
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp),
            tint = if (lit) Color.White else C.textSecondary)
        Spacer(Modifier.height(3.dp))
        // Icon and label switch colour together, white when lit, so both stay readable on the
        // coloured fill.
        Text(label,
            color = if (lit) Color.White else C.textSecondary,
            fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** 测麦按钮：点亮时渐变 + 麦克风 + 文字，高度随窗口拉伸 */
@Composable
fun MicButton(
    lit: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // When lit, the fill is a real two-colour gradient, unlike the flat fill in KeyButton. The
    // border then takes the gradient's end colour so the edge blends into the fill.
    val bg = if (lit) Brush.verticalGradient(listOf(C.micGradStart, C.micGradEnd))
        else Brush.verticalGradient(listOf(C.borderStrong, C.borderStrong))
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, if (lit) C.micGradEnd else C.borderStrong, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(26.dp),
            tint = if (lit) Color.White else C.textSecondary)
        Spacer(Modifier.height(3.dp))
        // The caption reflects micRunning as passed in. Tapping alone does not change it until the
        // view model reports the new state.
        Text(if (lit) "回环中…" else "测咪",
            color = if (lit) Color.White else C.textSecondary,
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
