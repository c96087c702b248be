/*
 * Builds the Compose screen for testing a USB-C digital headset. It reads everything it shows from
 * a TestViewModel.UiState snapshot. User actions go either to the view model (setTestTone,
 * simulateKey, toggleMic) or to the caller's onBack and onPickMusic callbacks. The only state it
 * keeps itself is whether the test-music picker dialog is open. From top to bottom it draws a
 * status bar, the optional picker dialog, either a device-info row or an insert-headset prompt,
 * and a key-feedback panel that takes all remaining height.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentalix.eartester.ui.theme.C
import com.zentalix.eartester.ui.viewmodel.TestViewModel

/**
 * Type-C 耳机测试页面。
 *
 * 插入数字耳机（USB 音频设备）后展示设备信息；提供测试音乐选择、
 * 按键反馈测试和播放键测麦。
 */
@Composable
fun TypeCPage(
    state: TestViewModel.UiState,
    vm: TestViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onPickMusic: () -> Unit = {}
) {
    // Local flag that decides whether the picker dialog is drawn. The top-bar button sets it to
    // true. Dismissing the dialog, tapping Close, or choosing any row sets it back to false.
    // Because it uses remember rather than rememberSaveable, an open dialog does not survive a
    // configuration change.
    var showTonePicker by remember { mutableStateOf(false) }

    // The outer Box fills whatever the modifier gives it and paints bgOuter. The inner Column is
    // capped at 820dp and centred at the top, so on wide screens the bgOuter colour shows as side
    // margins.
    Box(modifier = modifier.background(C.bgOuter), contentAlignment = Alignment.TopCenter) {
        // fillMaxHeight is needed so the key panel's weight(1f) further down has a bounded
        // leftover height to fill.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(max = 820.dp)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // 顶栏：返回 + USB 连接状态
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .background(C.bgPanel)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, C.border, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The back pill applies clip before background so the rounded shape is painted. It
                // applies clickable before padding so the tappable area includes the padding
                // around the text.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(C.borderStrong)
                        .clickable(onClick = onBack)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) { Text("返回", color = C.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
                // A 7dp status dot that uses the success colour while state.usbConnected is true
                // and the dim text colour otherwise.
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(if (state.usbConnected) C.success else C.textDim)
                )
                Text(
                    if (state.usbConnected) "USB 音频设备已连接" else "等待插入耳机",
                    color = C.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1
                )
                // The device name appears only when connected and the name has at least one
                // non-whitespace character. An empty or all-space name shows nothing here.
                if (state.usbConnected && state.usbDeviceName.isNotBlank()) {
                    Text(state.usbDeviceName, color = C.textDim, fontSize = 11.sp, maxLines = 1)
                }
                // A weighted spacer absorbs the free width, which pushes the note and the
                // test-music button to the right end of the bar.
                Spacer(Modifier.weight(1f))
                Text("仅支持数字耳机", color = C.textDim, fontSize = 11.sp)
                // 测试音乐：支持多种内置测试音乐或本地文件，可自行选择
                TopButton("测试音乐", onClick = { showTonePicker = true })
            }

            // 测试音乐选择弹窗（内置音色 / 本地文件）
            if (showTonePicker) {
                // confirmButton is left empty because tapping a row already applies the choice and
                // closes the dialog, so only a Close action is needed.
                AlertDialog(
                    onDismissRequest = { showTonePicker = false },
                    confirmButton = {},
                    dismissButton = {
                        TextButton(onClick = { showTonePicker = false }) { Text("关闭") }
                    },
                    title = { Text("选择测试音乐") },
                    text = {
                        Column {
                            // Each label's position in this list is the index passed to
                            // setTestTone. For example, tapping the third entry calls
                            // setTestTone(2). Reordering or inserting entries therefore changes
                            // which index each label sends and which row appears selected.
                            listOf(
                                "内置 ① 轻松欢快（默认）",
                                "内置 ② 低频节奏（测低频/动态）",
                                "内置 ③ 全频旋律（测音质/声道）",
                                "内置 ④ 中频人声（测人声清晰度）",
                                "内置 ⑤ 声道交替（测左右平衡）",
                                "内置 ⑥ 电子舞曲（测动态/立体感）",
                                "内置 ⑦ 轻快流行（测整体听感）"
                            ).forEachIndexed { index, name ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(
                                            if (state.testToneIndex == index) C.accent.copy(alpha = 0.15f) else Color.Transparent
                                        )
                                        .clickable {
                                            // Calls setTestTone with the row's index and then
                                            // closes the dialog in the same click, so the next
                                            // recomposition draws neither the dialog nor a stale
                                            // selection.
                                            vm.setTestTone(index)
                                            showTonePicker = false
                                        }
                                        .padding(horizontal = 10.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // A row is marked selected only when state.testToneIndex
                                    // equals its index. Any value outside 0..6, such as 7 for
                                    // local music, leaves every built-in row unmarked.
                                    Text(
                                        if (state.testToneIndex == index) "●" else "○",
                                        color = if (state.testToneIndex == index) C.accent else C.textDim,
                                        fontSize = 12.sp
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        name,
                                        color = if (state.testToneIndex == index) C.accentLight else C.textPrimary,
                                        fontSize = 13.sp,
                                        maxLines = 1
                                    )
                                }
                            }
                            // 本地音乐对应索引 7
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        if (state.testToneIndex == 7) C.accent.copy(alpha = 0.15f) else Color.Transparent
                                    )
                                    .clickable {
                                        // This row never calls setTestTone. It closes the dialog
                                        // and hands control to onPickMusic. Its background
                                        // highlight appears only when state.testToneIndex is
                                        // already 7.
                                        showTonePicker = false
                                        onPickMusic()
                                    }
                                    .padding(horizontal = 10.dp, vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "○",
                                    color = C.textDim,
                                    fontSize = 12.sp
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "手机本地音乐",
                                    color = C.textPrimary,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    },
                    containerColor = C.bgApp
                )
            }

            // Chooses between the device-info cards and the insert-headset prompt purely from
            // state.usbConnected.
            if (state.usbConnected) {
                // 已连接：横向展示设备信息与状态
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // With weights 1.6 and 1, the device card receives 1.6 out of every 2.6 units
                    // of width left after the 8dp gap, roughly 62%. A blank device name falls back
                    // to the fixed headset label.
                    DataCard(
                        "设备",
                        state.usbDeviceName.ifBlank { "Type-C 耳机" },
                        valueSize = 22.sp,
                        modifier = Modifier.weight(1.6f)
                    )
                    // The status value is a fixed string and is not derived from any other UiState
                    // field.
                    DataCard("状态", "已连接 · 测试中", valueSize = 18.sp, modifier = Modifier.weight(1f))
                }
            } else {
                // 未连接：提示插入耳机
                Column(
                    Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(C.bgCard)
                        .border(1.dp, C.border, RoundedCornerShape(12.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // The disconnected prompt sits in a fixed 70dp card, centred both ways.
                    Text("请插入 Type-C 耳机", color = C.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text("插入数字耳机（USB 音频设备）后自动开始测试", color = C.textDim, fontSize = 11.sp)
                }
            }

            // 按键反馈测试 + 播放键测麦
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(C.bgPanel)
                    .border(1.dp, C.border, RoundedCornerShape(12.dp))
                    .padding(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("按键反馈测试", color = C.textOnDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(8.dp))
                    Text("按耳机按键闪亮即通过 · 双击播放键测麦", color = C.textDim, fontSize = 10.sp, maxLines = 1)
                }
                Spacer(Modifier.height(8.dp))
                // The weighted Row fills the panel height left after the header line and the 8dp
                // spacer. Its four children each take weight 1, so every button gets a quarter of
                // the width after three 8dp gaps. For example, a 400dp row gives (400 − 24) / 4 =
                // 94dp per button.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button's lit state is whether its label string is contained in
                    // state.keyLit, and tapping it passes that same string to simulateKey. The
                    // label, the keyLit entry and the simulateKey argument must therefore match
                    // character for character.
                    KeyButton(
                        "音量加", Icons.Default.VolumeUp, "音量加" in state.keyLit,
                        Modifier.weight(1f)
                    ) {
                        vm.simulateKey("音量加")
                    }
                    KeyButton(
                        "音量减", Icons.Default.VolumeDown, "音量减" in state.keyLit,
                        Modifier.weight(1f)
                    ) {
                        vm.simulateKey("音量减")
                    }
                    KeyButton(
                        "播放/暂停", Icons.Default.PlayArrow, "播放/暂停" in state.keyLit,
                        Modifier.weight(1f)
                    ) {
                        vm.simulateKey("播放/暂停")
                    }
                    // The mic button reflects state.micRunning and calls toggleMic on every tap.
                    // Whether that call starts or stops the mic is decided in the view model.
                    MicButton(state.micRunning, Modifier.weight(1f)) { vm.toggleMic() }
                }
            }
        }
    }
}
