/*
 * 设置抽屉：从右侧盖在当前页面之上，放其他页面没有的设置与操作（自动解除配对、测试模式、连接模式、
 * 严格过滤、信号过滤与阈值、型号锁定、测试音乐、按 MAC 连接、扫描、导出 CSV、清空记录、解除全部配对）。
 * 显示值都取自 UiState，每个控件只调用 TestViewModel 的公开方法；点遮罩或右上角关闭调用 onClose。
 */
package com.zentalix.eartester.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
import com.zentalix.eartester.ui.SliderSection
import com.zentalix.eartester.ui.TopButton
import com.zentalix.eartester.ui.theme.C
import com.zentalix.eartester.ui.viewmodel.TestViewModel

/**
 * Draws a dimming scrim with a 380 dp panel against the end edge. Each row shows a value from
 * state and writes through vm, so a change appears here only after the view model publishes a new
 * UiState.
 */
@Composable
fun SettingsDrawer(
    visible: Boolean,
    state: TestViewModel.UiState,
    vm: TestViewModel,
    onClose: () -> Unit,
    onOpenAudioPicker: () -> Unit
) {
    // Returning before the remember calls takes them out of composition, so the typed MAC and
    // model text are dropped each time the drawer closes.
    if (!visible) return
    // 输入框内容只在抽屉里暂存，点按钮才交给 vm。
    var model by remember(state.lockedModel) { mutableStateOf(state.lockedModel) }
    // The MAC field starts empty on every opening and follows no state, unlike the model field,
    // which is reset whenever state.lockedModel changes.
    var mac by remember { mutableStateOf("") }
    // 半透明遮罩盖住整屏，点空白处关闭。
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onClose),
        contentAlignment = Alignment.CenterEnd) {
        // verticalScroll comes before padding, so the 16 dp inset scrolls with the content; the
        // width stays 380 dp whatever the screen size.
        Column(
            Modifier.fillMaxHeight().width(380.dp).background(C.bgApp)
                .border(1.dp, C.border, RoundedCornerShape(0.dp))
                // 面板吞掉自身的点击，不让它落到遮罩上。
                .clickable(remember { MutableInteractionSource() }, null, onClick = SettingsDrawerNoOp)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("设置", color = C.textOnDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The icon and the scrim call the same onClose, and the drawer keeps no visibility
                // state of its own.
                Icon(Icons.Default.Close, "关闭", Modifier.size(24.dp).clickable { onClose() }, tint = C.textSecondary)
            }

            Section("连接")
            // Each option carries its stored int, so the order on screen differs from the
            // numbering: the first button writes 1 and the second writes 0.
            Choice("连接模式", listOf("自动单连" to 1, "一拖4连" to 0), state.connectMode) { vm.setConnectMode(it) }
            // The Boolean passed by Toggle is ignored here: vm.toggleScan flips the scan itself,
            // and the subtitle follows state.scanning.
            Toggle("扫描", if (state.scanning) "扫描中" else "已暂停扫描", state.scanning) { vm.toggleScan() }
            Toggle("自动解除配对", "测完自动删除该耳机的配对记录", state.autoUnbond) { vm.setAutoUnbond(it) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(mac, "蓝牙地址 00:11:22:33:44:55", Modifier.weight(1f)) { mac = it }
                // The typed text is passed on as it stands, with no format check in the drawer, so
                // a blank field still calls connectByMac.
                TopButton("按 MAC 连接", accent = C.accent) { vm.connectByMac(mac) }
            }

            Section("过滤")
            Toggle("严格过滤", "仅显示音频类设备", state.strictFilter) { vm.setStrictFilter(it) }
            Toggle("信号过滤", "只搜索阈值以上的设备", state.rssiFilterEnabled) { vm.setRssiFilterEnabled(it) }
            // The slider's Float goes through toInt, which truncates toward zero, e.g. -70.6 is
            // stored as -70.
            SliderSection("信号阈值", state.rssiFilterThreshold.toFloat(), -100f, -30f,
                { vm.setRssiFilterThreshold(it.toInt()) }, "-100 弱", "-30 强")
            // The switch only turns locking on or off; the model name itself is committed by the
            // button in the next row.
            Toggle("型号锁定", state.lockedModel.ifBlank { "未设置型号" }, state.lockEnabled) { vm.setLockEnabled(it) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(model, "锁定型号（耳机名称）", Modifier.weight(1f)) { model = it }
                // Only this button hands the typed model to vm; because the field's remember is
                // keyed on state.lockedModel, a changed stored value resets the field to it.
                TopButton("锁定型号", accent = C.accent) { vm.setLockedModel(model) }
            }

            Section("测试")
            // The values 0, 1 and 2 are written to testMode, whose stored default is 2.
            Choice("测试模式", listOf("全模式" to 0, "五按键" to 1, "三按键" to 2), state.testMode) { vm.setTestMode(it) }
            // 0..6 为内置音乐，7 为手机本地音乐（由 onOpenAudioPicker 选取）。
            Choice("测试音乐", listOf("①", "②", "③", "④", "⑤", "⑥", "⑦").mapIndexed { i, n -> n to i },
                state.testToneIndex) { vm.setTestToneIndex(it) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The stored URI string is shown only as information, cut to one line.
                Text(state.musicUri.ifBlank { "未选择本地音乐" }, Modifier.weight(1f), color = C.textDim,
                    fontSize = 11.sp, maxLines = 1)
                // The button is highlighted only when testToneIndex is 7; opening the picker is
                // left to the caller through onOpenAudioPicker.
                TopButton("手机本地音乐", accent = if (state.testToneIndex == 7) C.accent else null) { onOpenAudioPicker() }
            }

            Section("数据")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These three buttons call vm at once with no confirm step in the drawer, so
                // clearing records or unpairing takes a single tap.
                TopButton("导出 CSV", accent = C.accent) { vm.exportCsv() }
                TopButton("清空记录") { vm.clearAllRecords() }
                TopButton("解除全部配对", accent = C.danger) { vm.unpairAll() }
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    // The top padding adds to the column's 10 dp spacing to set the groups apart.
    Text(title, Modifier.padding(top = 6.dp), color = C.accentLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** 一行开关：整行可点，开关只显示状态。 */
@Composable
private fun Toggle(label: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Each tap sends the opposite of the checked value it was drawn with, e.g. checked = true
    // gives onChange(false). Taps made before a new state arrives therefore send the same value.
    Row(
        Modifier.clip(RoundedCornerShape(10.dp)).background(C.bgCard).border(1.dp, C.border, RoundedCornerShape(10.dp))
            .clickable { onChange(!checked) }.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, color = C.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(desc, color = C.textDim, fontSize = 11.sp, maxLines = 1)
        }
        // A null onCheckedChange keeps the switch itself from reacting, so row taps are the only
        // input.
        Switch(checked, null, colors = SwitchDefaults.colors(checkedTrackColor = C.success,
            uncheckedTrackColor = C.borderStrong, uncheckedThumbColor = C.textSecondary))
    }
}

/** 一组互斥选项，选中项用强调色。 */
@Composable
private fun Choice(label: String, options: List<Pair<String, Int>>, selected: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = C.textSecondary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // An option is highlighted when its value equals selected, so an unmatched selected
            // highlights none. Every box has weight 1, so three options take a third of the row
            // each.
            options.forEach { (name, value) ->
                val on = value == selected
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(if (on) C.accent.copy(alpha = 0.22f) else C.borderStrong)
                        .border(1.dp, if (on) C.accent else C.border, RoundedCornerShape(8.dp))
                        .clickable { onSelect(value) }.padding(vertical = 7.dp),
                    contentAlignment = Alignment.Center
                ) { Text(name, color = if (on) Color.White else C.textSecondary, fontSize = 12.sp, maxLines = 1) }
            }
        }
    }
}

@Composable
private fun Field(value: String, hint: String, modifier: Modifier, onChange: (String) -> Unit) {
    // The text is held by the caller through value and onChange; singleLine keeps Enter from
    // adding line breaks.
    OutlinedTextField(value, onChange, modifier, singleLine = true,
        placeholder = { Text(hint, color = C.textDim, fontSize = 12.sp) },
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = C.textPrimary, unfocusedTextColor = C.textPrimary,
            focusedBorderColor = C.accent, unfocusedBorderColor = C.border, cursorColor = C.accent))
}
