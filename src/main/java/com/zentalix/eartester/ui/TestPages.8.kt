/*
 * Draws the wired 3.5mm headset test screen from a TestViewModel.UiState snapshot and sends every
 * user action back to the view model, or to the caller's callbacks. The top bar shows the
 * connection status. It also lets the user flip wiredLineType between 0 and 1 and open the
 * test-music picker. Until state.wiredConnected is true, the middle area is a fixed-height
 * placeholder. After that it becomes a weighted panel of key and mic buttons, and which buttons
 * appear depends on wiredLineType. The only local state is the picker's visibility flag;
 * everything else is recomputed from the passed state on each recomposition.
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
 * The caller's modifier is applied only to the outer Box, so it sets the size of the whole page.
 * Because onPickMusic defaults to a no-op, the local-music row simply closes the dialog when no
 * callback is given.
 */
@Composable
fun WiredPage(state: TestViewModel.UiState, vm: TestViewModel, onBack: () -> Unit, modifier: Modifier = Modifier, onPickMusic: () -> Unit = {}) {
    // 由 WiredPage 内部持有的 showTonePicker 状态。
    var showTonePicker by remember { mutableStateOf(false) }
    // TopCenter alignment together with the 820dp width cap keeps the content column centred on
    // wide screens. On narrower screens the column fills the full width.
    Box(modifier.background(C.bgOuter), contentAlignment = Alignment.TopCenter) {
        // 压缩到 ≤820dp
        Column(Modifier.fillMaxHeight().widthIn(max = 820.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // 顶部一体化横条
            Row(Modifier.fillMaxWidth().height(46.dp)
                    .background(C.bgPanel)
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                    .border(1.dp, C.border, androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clip comes before background so the fill gets rounded corners. Clickable comes
                // before padding, so the padded area is inside the touch target.
                Box(Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp)).background(C.borderStrong).clickable { onBack() }.padding(horizontal = 12.dp, vertical = 6.dp)) { Text("返回", color = C.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
                // The status dot turns green only when wiredConnected is true, and the text beside
                // it follows the same flag.
                Box(Modifier.size(7.dp).clip(androidx.compose.foundation.shape.CircleShape).background(if (state.wiredConnected) C.success else C.textDim))
                Text(if (state.wiredConnected) "3.5mm 耳机已连接" else "等待插入耳机",
                    color = C.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // This weighted spacer takes up the free width, which pushes the socket label and
                // both top buttons to the right end.
                Spacer(Modifier.weight(1f))
                Text("3.5mm 插口", color = C.textDim, fontSize = 11.sp)
                // 切换耳机线控类型按钮
                TopButton(if (state.wiredLineType == 0) "单键线控" else "三键线控", accent = C.accent) { vm.setWiredLineType(if (state.wiredLineType == 0) 1 else 0) }
                // 测试音乐按钮
                TopButton("测试音乐") { showTonePicker = true }
            }
            // ==== 中段 ====
            if (!state.wiredConnected) {
                // 待机占位区
                Column(Modifier.fillMaxWidth().height(120.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).background(C.bgCard).border(1.dp, C.border, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    // The placeholder has a fixed 120dp height rather than a weight, so the space
                    // below it stays empty. The picker dialog below still works in this state.
                    Text("请插入 3.5mm 耳机", color = C.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Text("插入 3.5mm 插头耳机后自动开始测试", color = C.textDim, fontSize = 11.sp)
                }
            } else {
                // 插入后：可交互测试，占满剩余可用高度
                Column(Modifier.weight(1f).fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).background(C.bgPanel).border(1.dp, C.border, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).padding(10.dp)) {
                    // Header of the interactive panel; the hint line is cut to a single line on
                    // narrow widths.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("按键反馈测试", color = C.textOnDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(8.dp))
                        Text("按耳机按键闪亮即通过 · 双击播放键测麦 · 单击退出", color = C.textDim, fontSize = 10.sp, maxLines = 1)
                    }
                    Spacer(Modifier.height(8.dp))
                    // 横向铺满填充高度
                    if (state.wiredLineType == 0) {
                        // 单键线控：播放暂停 + 测麦
                        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // The label string is also the key's identity: it is passed to
                            // simulateKey and looked up in state.keyLit. Renaming one copy but not
                            // the other would stop that key from lighting. In this layout the two
                            // weighted cells share the width equally: with the 820dp cap, 796dp of
                            // content minus 20dp of panel padding leaves 776dp, and minus one 8dp
                            // gap that gives 384dp per cell.
                            KeyButton("播放/暂停", Icons.Filled.PlayArrow, state.keyLit.contains("播放/暂停"), Modifier.weight(1f)) { vm.simulateKey("播放/暂停") }
                            // The mic cell shows micRunning and hands each tap to vm.toggleMic, so
                            // starting and stopping the mic is decided by the view model.
                            MicButton(state.micRunning, Modifier.weight(1f)) { vm.toggleMic() }
                        }
                    } else {
                        // 三键线控：音量加 + 音量减 + 播放暂停 + 测麦 一行
                        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // With four weighted cells the width at the 820dp cap is 776dp minus
                            // three 8dp gaps, which is 752dp, or 188dp per cell. The volume keys
                            // use the same label-as-identity rule as the play/pause key.
                            KeyButton("音量加", Icons.Filled.VolumeUp, state.keyLit.contains("音量加"), Modifier.weight(1f)) { vm.simulateKey("音量加") }
                            KeyButton("音量减", Icons.Filled.VolumeDown, state.keyLit.contains("音量减"), Modifier.weight(1f)) { vm.simulateKey("音量减") }
                            KeyButton("播放/暂停", Icons.Filled.PlayArrow, state.keyLit.contains("播放/暂停"), Modifier.weight(1f)) { vm.simulateKey("播放/暂停") }
                            MicButton(state.micRunning, Modifier.weight(1f)) { vm.toggleMic() }
                        }
                    }
                }
            }

            // 测试音乐弹窗：7 个内置音乐 + 手机本地音乐
            if (showTonePicker) {
                // The dialog is declared inside the Column but draws in its own window, so it does
                // not affect the layout. Dismissing it by tapping outside or pressing Close only
                // clears showTonePicker and leaves the current tone unchanged.
                AlertDialog(
                    onDismissRequest = { showTonePicker = false },
                    title = { Text("测试音乐") },
                    text = {
                        Column {
                            // The position in this list is the index passed to setTestTone, so
                            // entries 0 to 6 map directly to built-in tones. Reordering the list
                            // changes which tone each label selects.
                            val names = listOf("内置 ① 轻松欢快（默认）", "内置 ② 低频节奏（测低频/动态）", "内置 ③ 全频旋律（测音质/声道）", "内置 ④ 中频人声（测人声清晰度）", "内置 ⑤ 声道交替（测左右平衡）", "内置 ⑥ 电子舞曲（测动态/立体感）", "内置 ⑦ 轻快流行（测整体听感）")
                            // A row is highlighted when its index equals testToneIndex; for
                            // example, testToneIndex 2 tints the third entry and gives it a filled
                            // dot. Tapping a row stores the new index and then closes the dialog
                            // in the same click.
                            names.forEachIndexed { i, n ->
                                Row(Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                                    .background(if (state.testToneIndex == i) C.accent.copy(alpha = .15f) else Color.Transparent)
                                    .clickable { vm.setTestTone(i); showTonePicker = false }
                                    .padding(horizontal = 10.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(if (state.testToneIndex == i) "●" else "○", color = if (state.testToneIndex == i) C.accent else C.textDim, fontSize = 12.sp)
                                    Spacer(Modifier.width(8.dp))
                                    Text(n, color = if (state.testToneIndex == i) C.accentLight else C.textPrimary, fontSize = 13.sp, maxLines = 1)
                                }
                            }
                            // The local-music row is tinted when testToneIndex is 7, one past the
                            // last built-in index. It never calls setTestTone itself: it calls
                            // onPickMusic and closes the dialog.
                            Row(Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                                .background(if (state.testToneIndex == 7) C.accent.copy(alpha = .15f) else Color.Transparent)
                                .clickable { onPickMusic(); showTonePicker = false }
                                .padding(horizontal = 10.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("○", color = C.textDim, fontSize = 12.sp)
                                Spacer(Modifier.width(8.dp))
                                Text("手机本地音乐", color = C.textPrimary, fontSize = 13.sp)
                            }
                        }
                    },
                    confirmButton = {},
                    dismissButton = { TextButton(onClick = { showTonePicker = false }) { Text("关闭") } },
                    containerColor = C.bgApp
                )
            }
        }
    }
}
