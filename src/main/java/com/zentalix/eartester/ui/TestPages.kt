/*
 * Builds the test-mode selector screen and leaves navigation to the caller. A centered column
 * stacks a brand row, a heading, a subtitle, a row of three cards and a footer hint. Each card's
 * click hands a fixed code to onSelect. Shared colors come from the theme object C, and each card
 * gets its own accent literals.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentalix.eartester.ui.theme.C
import com.zentalix.eartester.ui.viewmodel.TestViewModel

// Test-type selector page: a header, a short prompt and three test-type cards.
// Each choice is passed to onSelect as "bt", "tc" or "jack".
@Composable
fun TestTypeSelectorPage(onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so any size it sets applies before the background and the
    // 32dp horizontal padding.
    Column(
        modifier.background(C.bgOuter).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            F1Logo(Modifier.size(30.dp))
            Spacer(Modifier.width(10.dp))
            Text("安和音频", color = C.textOnDark, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        }
        Spacer(Modifier.height(14.dp))
        Text("请选择测试方式", color = C.textOnDark, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("根据类型选择进入对应测试", color = C.textDim, fontSize = 12.sp)
        Spacer(Modifier.height(26.dp))

        // The 18dp gap spaces the three cards evenly, and top alignment keeps their upper edges
        // level even if their heights differ.
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
            // Each card takes two color arguments. This card passes two different values, while
            // the Type-C and 3.5mm cards pass the same value twice. The icon is given as a
            // composable slot.
            TypeCard("蓝牙测试", "无线耳机\n自动配对连接测试", "无线耳机", Color(0xFF85B7EB), Color(0xFF378ADD), icon = {
                HeadphoneIcon(Modifier.size(34.dp), BlueGlass)
            }, onClick = { onSelect("bt") })
            TypeCard("Type-C 测试", "USB-C 有线耳机\n数字接口测试", "USB-C 耳机", Color(0xFF5DCAA5), Color(0xFF5DCAA5), icon = {
                UsbCIcon(Modifier.size(38.dp))
            }, onClick = { onSelect("tc") })
            TypeCard("3.5mm 测试", "3.5mm 插头耳机\n模拟接口测试", "插头耳机", Color(0xFFEF9F27), Color(0xFFEF9F27), icon = {
                JackIcon(Modifier.size(38.dp))
            }, onClick = { onSelect("jack") })
        }

        Spacer(Modifier.height(24.dp))
        // The footer hint uses the same dim color as the subtitle.
        Text("选择后进入对应测试界面 · 随时可返回本页切换", color = C.textDim, fontSize = 11.sp)
    }
}

/*
 * Defines a reusable Compose card that shows a caller-supplied icon, a title, a description and a
 * colored tag, and reports taps through a callback; colors come from the shared theme object C.
 */
// A tappable card that draws an icon in a circle above a title, a description and a tag.
@Composable
fun TypeCard(
    title: String,
    desc: String,
    tag: String,
    tagColor: Color,
    iconColor: Color,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so the fill and the tap ripple follow the
    // rounded corners. Padding comes last, so the whole 150dp-wide card, padding included, is
    // tappable, while content gets 126dp (150 minus 2×12).
    Column(
        modifier = Modifier
            .width(150.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(C.bgCard)
            .border(1.5.dp, C.border, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping to CircleShape also clips the icon slot's content to the 64dp circle. The fill
        // is iconColor at 16% alpha and the ring at 50%, so one color drives both.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(iconColor.copy(alpha = 0.16f))
                .border(1.dp, iconColor.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center
        ) { icon() }
        Spacer(Modifier.height(12.dp))
        Text(title, color = C.textOnDark, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        // Centered, with a fixed 17sp line height, so wrapped lines stay even within the 126dp
        // content width.
        Text(desc, color = C.textSecondary, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
        Spacer(Modifier.height(10.dp))
        // Clip, then background, then padding, so the 16% tint covers the padding and forms a pill
        // behind the full-strength tagColor text.
        Text(
            tag,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(tagColor.copy(alpha = 0.16f))
                .padding(horizontal = 10.dp, vertical = 2.dp),
            color = tagColor,
            fontSize = 11.sp
        )
    }
}

/*
 * Shows the screen for a test type whose test page is unavailable, styled from the shared C
 * palette, and hands the way back to the caller through onBack.
 */
// Placeholder screen for a test type that is not available yet: a title, a notice
// and a button that returns to type selection.
@Composable
fun PlaceholderPage(type: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so any size it sets applies before the outer background
    // and the 32dp padding, and the content is centered both ways in the space left.
    Column(
        modifier = modifier.background(C.bgOuter).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Only the exact value "tc" picks the Type-C title; any other value, including an empty
        // string, gets the 3.5mm title.
        Text(if (type == "tc") "Type-C 测试" else "3.5mm 测试",
            color = C.textOnDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("该测试功能正在开发中，敬请期待", color = C.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))
        // Clipping comes before the background and clickable, so the accent fill and the touch
        // feedback both keep the 10dp rounded corners; padding comes last, so the label's margin
        // is also clickable.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(C.accent)
                .clickable(onClick = onBack)
                .padding(horizontal = 24.dp, vertical = 10.dp),
        ) {
            // Tapping only calls onBack, so the caller decides what returning to type selection
            // does.
            Text("返回类型选择", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/*
 * Renders a stateless first-run screen that explains why an accessibility service must be enabled
 * before automatic Bluetooth testing, lists the setup steps, and offers three exits: back, go to
 * settings, or skip to manual pairing. Each exit only invokes a callback the caller supplies, so
 * navigation and any check on whether the service is now enabled happen outside this page. The
 * page itself never reads or stores the service state.
 */
// =============================================================================
// 无障碍引导
// =============================================================================
@Composable fun A11yGuidePage(onGoSettings: () -> Unit, onSkip: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its size and placement constraints wrap the whole
    // page. verticalScroll is applied before padding, so the padding scrolls with the content
    // instead of staying fixed at the edges.
    Column(modifier.background(C.bgOuter).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 30.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // clip runs before background and clickable, so both the fill and the touch ripple
            // follow the rounded corners. padding comes after clickable, which makes the padded
            // margin part of the tap target.
            Box(Modifier.clip(RoundedCornerShape(8.dp)).background(C.borderStrong).clickable { onBack() }.padding(horizontal = 12.dp, vertical = 6.dp)) {
                Text("返回", color = C.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            // The weighted spacer takes all leftover width, which pins the caption to the right
            // edge of the header row.
            Spacer(Modifier.weight(1f))
            Text("蓝牙测试 · 首次配置", color = C.textDim, fontSize = 12.sp)
        }
        Spacer(Modifier.height(14.dp))
        Text("开启自动配对服务", color = C.textOnDark, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("蓝牙自动测试需要开启「欧测声学」无障碍服务，\nAPP 才能自动点击配对确认按钮，实现连续测试无需人工操作。",
            color = C.textSecondary, fontSize = 12.sp, lineHeight = 19.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(14.dp))
        // The step card is limited to 80% of the page width. The border reuses the clip shape so
        // the outline matches the rounded corners.
        Column(Modifier.fillMaxWidth(0.8f).clip(RoundedCornerShape(12.dp)).background(C.bgCard).border(1.dp, C.border, RoundedCornerShape(12.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StepRow("1", "点击下方「去设置」，进入欧测声学服务页面")
            StepRow("2", "打开「欧测声学」开关；如弹安全提醒点允许/确定")
            StepRow("3", "如未直达，在无障碍列表『已下载应用』里找欧测声学")
            StepRow("4", "开启后返回本页，会自动进入蓝牙测试")
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // The primary action has the accent color. Its modifier order matches the back button,
            // so the whole padded pill is tappable.
            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(C.accent).clickable { onGoSettings() }.padding(horizontal = 26.dp, vertical = 10.dp)) {
                Text("去设置", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            // Skipping only calls onSkip, and the page does not remember this choice. The note
            // below tells the user that pairing prompts must then be confirmed by hand.
            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(C.borderStrong).clickable { onSkip() }.padding(horizontal = 26.dp, vertical = 10.dp)) {
                Text("忽略（手动配对）", color = C.textSecondary, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("选择「忽略」后配对确认框需手动点击，不自动确认", color = C.textDim, fontSize = 11.sp)
    }
}

/*
 * Provides two reusable stateless composables: a numbered step line and a card that shows a slider
 * value as a whole-number dBC reading above its low and high labels. Neither keeps state of its
 * own, so the slider value lives with the caller, who must pass back what onChange reports.
 */
// Draws a numbered circular badge beside a line of text.
@Composable
fun StepRow(num: String, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The badge is a 22 dp circle filled with the accent colour at 20% alpha, so the
        // full-strength accent number on top stays readable.
        Box(modifier = Modifier.size(22.dp).clip(CircleShape)
            .background(C.accent.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center) {
            Text(num, color = C.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.width(10.dp))
        Text(text, color = C.textPrimary, fontSize = 13.sp)
    }
}

/**
 * Shows a labelled, continuous slider over min..max with its current value as a large readout and
 * end labels beneath it.
 */
@Composable
fun SliderSection(
    label: String,
    value: Float,
    min: Float,
    max: Float,
    onChange: (Float) -> Unit,
    lowLabel: String,
    highLabel: String
) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), colors = cardColors()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(label, color = C.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            // toInt truncates toward zero, so a value of 72.9 reads as "72 dBC" while the slider
            // keeps the fractional value.
            Text("${value.toInt()} dBC", color = C.accent, fontSize = 24.sp,
                fontWeight = FontWeight.Bold)
            // The thumb is drawn only from value, so if the caller ignores onChange and does not
            // recompose with the new number, dragging leaves the thumb where it was.
            Slider(
                value = value,
                onValueChange = onChange,
                valueRange = min..max,
                colors = SliderDefaults.colors(thumbColor = C.accent, activeTrackColor = C.accent,
                    inactiveTrackColor = C.surface, activeTickColor = C.accent,
                    inactiveTickColor = C.textTertiary),
                modifier = Modifier.fillMaxWidth()
            )
            // SpaceBetween pushes lowLabel to the left edge and highLabel to the right, matching
            // the ends of the track.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(lowLabel, color = C.textSecondary, fontSize = 11.sp)
                Text(highLabel, color = C.textSecondary, fontSize = 11.sp)
            }
        }
    }
}

/*
 * Provides Compose UI for the tester's pages; here, a merge-key button that shows a play icon, a
 * mic icon and two captions. The button keeps no state of its own: the caller passes the lit flag
 * and must flip it in onClick, and every fill, border, tint and caption follows that one flag.
 */
// Draws the merge-key button as a gradient-filled, bordered, clickable column: a row of
// play and mic icons, then two short captions whose colours and text depend on whether
// the button is lit.
@Composable
fun MergeKeyButton(lit: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Both gradient stops are the same colour, so the brush paints a flat fill: success when lit,
    // borderStrong otherwise.
    val bg = if (lit) {
        Brush.verticalGradient(listOf(C.success, C.success))
    } else {
        Brush.verticalGradient(listOf(C.borderStrong, C.borderStrong))
    }
    // Modifier order matters. clip comes before background so the fill takes the 10dp rounded
    // corners. clickable comes before padding so the padded area is also tappable. fillMaxSize
    // lets the caller's modifier set the bounds.
    Column(
        modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, if (lit) C.success else C.borderStrong, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 双图标区域（播放 + 麦克风）
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Both icons pass a null content description, so only the captions carry text. The
            // play icon is drawn larger than the mic icon (26dp against 20dp).
            Icon(Icons.Default.PlayArrow, null, Modifier.size(26.dp),
                tint = if (lit) Color.White else C.textSecondary)
            Icon(Icons.Default.Mic, null, Modifier.size(20.dp),
                tint = if (lit) Color.White else C.textSecondary)
        }
        Spacer(Modifier.height(6.dp))
        // Only this caption changes its wording with lit; the one below keeps fixed text and only
        // changes colour.
        Text(
            if (lit) "测咪中 · 再按退出" else "播放/暂停 · 测咪",
            color = if (lit) Color.White else C.textSecondary,
            fontSize = 12.sp, fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        // When lit, white at 0.85 alpha keeps this hint a step dimmer than the caption above.
        Text(
            "按一下进测麦，再按退出",
            color = if (lit) Color.White.copy(alpha = 0.85f) else C.textDim,
            fontSize = 9.sp,
        )
    }
}

/*
 * Builds the Compose screen for testing a USB-C digital headset. It reads everything it shows from
 * a TestViewModel.UiState snapshot. User actions go either to the view model (setTestToneIndex,
 * simulateKey, toggleMic) or to the caller's onBack and onPickMusic callbacks. The only state it
 * keeps itself is whether the test-music picker dialog is open. From top to bottom it draws a
 * status bar, the optional picker dialog, either a device-info row or an insert-headset prompt,
 * and a key-feedback panel that takes all remaining height.
 */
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
                            // setTestToneIndex. For example, tapping the third entry calls
                            // setTestToneIndex(2). Reordering or inserting entries therefore changes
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
                                            // Calls setTestToneIndex with the row's index and then
                                            // closes the dialog in the same click, so the next
                                            // recomposition draws neither the dialog nor a stale
                                            // selection.
                                            vm.setTestToneIndex(index)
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
                                        // This row never calls setTestToneIndex. It closes the dialog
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
                        fontSize = 22.sp,
                        modifier = Modifier.weight(1.6f)
                    )
                    // The status value is a fixed string and is not derived from any other UiState
                    // field.
                    DataCard("状态", "已连接 · 测试中", fontSize = 18.sp, modifier = Modifier.weight(1f))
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

/*
 * Draws the wired 3.5mm headset test screen from a TestViewModel.UiState snapshot and sends every
 * user action back to the view model, or to the caller's callbacks. The top bar shows the
 * connection status. It also lets the user flip wiredLineType between 0 and 1 and open the
 * test-music picker. Until state.wiredConnected is true, the middle area is a fixed-height
 * placeholder. After that it becomes a weighted panel of key and mic buttons, and which buttons
 * appear depends on wiredLineType. The only local state is the picker's visibility flag;
 * everything else is recomputed from the passed state on each recomposition.
 */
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
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, C.border, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clip comes before background so the fill gets rounded corners. Clickable comes
                // before padding, so the padded area is inside the touch target.
                Box(Modifier.clip(RoundedCornerShape(8.dp)).background(C.borderStrong).clickable { onBack() }.padding(horizontal = 12.dp, vertical = 6.dp)) { Text("返回", color = C.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
                // The status dot turns green only when wiredConnected is true, and the text beside
                // it follows the same flag.
                Box(Modifier.size(7.dp).clip(CircleShape).background(if (state.wiredConnected) C.success else C.textDim))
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
                Column(Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp)).background(C.bgCard).border(1.dp, C.border, RoundedCornerShape(12.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    // The placeholder has a fixed 120dp height rather than a weight, so the space
                    // below it stays empty. The picker dialog below still works in this state.
                    Text("请插入 3.5mm 耳机", color = C.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Text("插入 3.5mm 插头耳机后自动开始测试", color = C.textDim, fontSize = 11.sp)
                }
            } else {
                // 插入后：可交互测试，占满剩余可用高度
                Column(Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.bgPanel).border(1.dp, C.border, RoundedCornerShape(12.dp)).padding(10.dp)) {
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
                            // The position in this list is the index passed to setTestToneIndex, so
                            // entries 0 to 6 map directly to built-in tones. Reordering the list
                            // changes which tone each label selects.
                            val names = listOf("内置 ① 轻松欢快（默认）", "内置 ② 低频节奏（测低频/动态）", "内置 ③ 全频旋律（测音质/声道）", "内置 ④ 中频人声（测人声清晰度）", "内置 ⑤ 声道交替（测左右平衡）", "内置 ⑥ 电子舞曲（测动态/立体感）", "内置 ⑦ 轻快流行（测整体听感）")
                            // A row is highlighted when its index equals testToneIndex; for
                            // example, testToneIndex 2 tints the third entry and gives it a filled
                            // dot. Tapping a row stores the new index and then closes the dialog
                            // in the same click.
                            names.forEachIndexed { i, n ->
                                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                    .background(if (state.testToneIndex == i) C.accent.copy(alpha = .15f) else Color.Transparent)
                                    .clickable { vm.setTestToneIndex(i); showTonePicker = false }
                                    .padding(horizontal = 10.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(if (state.testToneIndex == i) "●" else "○", color = if (state.testToneIndex == i) C.accent else C.textDim, fontSize = 12.sp)
                                    Spacer(Modifier.width(8.dp))
                                    Text(n, color = if (state.testToneIndex == i) C.accentLight else C.textPrimary, fontSize = 13.sp, maxLines = 1)
                                }
                            }
                            // The local-music row is tinted when testToneIndex is 7, one past the
                            // last built-in index. It never calls setTestToneIndex itself: it calls
                            // onPickMusic and closes the dialog.
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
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

/*
 * 选择页卡片图标与 SliderSection 的卡片配色。图标为占位图形：每个一个实心形状，颜色区分三种接口。
 */
/** 蓝牙卡片图标色 */
val BlueGlass = Color(0xFF85B7EB)

@Composable
fun HeadphoneIcon(modifier: Modifier, color: Color) {
    Box(modifier.clip(CircleShape).background(color))
}

@Composable
fun UsbCIcon(modifier: Modifier) {
    Box(modifier.padding(vertical = 11.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF5DCAA5)))
}

@Composable
fun JackIcon(modifier: Modifier) {
    Box(modifier.padding(horizontal = 13.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFFEF9F27)))
}

@Composable
fun cardColors() = CardDefaults.cardColors(containerColor = C.bgCard)
