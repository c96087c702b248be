/*
 * Renders the side panel that lists queued Bluetooth earphones from the view model's UiState and
 * sends every user action back to TestViewModel. QueuePanel builds the header, hint line and
 * scrolling list, and passes each QueueRow to QueueRowView with click handlers. The panel keeps no
 * state of its own beyond scroll position and the pulse animation, so what is shown changes only
 * when UiState changes. Taps select or connect a device, long presses request a model lock, and
 * the header toggle flips auto-connect.
 */
package com.zentalix.eartester.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight.Companion.SemiBold
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentalix.eartester.ui.theme.C
import com.zentalix.eartester.ui.viewmodel.TestViewModel

/**
 * The caller's modifier sets the panel's size; the list inside relies on that size being bounded,
 * because it takes the leftover height with weight.
 */
@Composable
fun QueuePanel(state: TestViewModel.UiState, vm: TestViewModel, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(C.bgQueue)
            .border(1.dp, C.border, RoundedCornerShape(0.dp))
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .border(1.dp, C.border, RoundedCornerShape(0.dp))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "蓝牙列表排队",
                color = C.textOnDark,
                fontSize = 14.sp,
                fontWeight = SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            // The chip counts only rows that are not ignored, while the empty-list message below
            // checks every row, so the chip can read 0 while rows are still listed.
            CountChip(count = state.queueDevices.count { !it.isIgnored })
            // The weighted spacer takes all free width in the header and pushes the toggle to the
            // right edge.
            Spacer(Modifier.weight(1f))
            AutoConnectToggle(state.autoConnect, vm)
        }

        Text(
            text = "长按设备可锁定该型号 · 锁定后只搜索同型号",
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            color = C.textDim,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
        )

        // List
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The placeholder shows only when the queue has no rows at all; the forEach below then
            // draws nothing.
            if (state.queueDevices.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                    Text("等待扫描到耳机…", color = C.textDim, fontSize = 13.sp)
                }
            }
            // A mounted row is selected by its address, and any other row starts a connection with
            // the whole device object; a long press passes the row's display name to
            // requestLockModel.
            state.queueDevices.forEach { row ->
                QueueRowView(
                    row = row,
                    onClick = {
                        if (row.isMounted) vm.selectMountedDevice(row.device.address)
                        else vm.connectDevice(row.device)
                    },
                    onLongClick = { vm.requestLockModel(row.name) },
                )
            }
        }
    }
}

/**
 * The 999.dp corner radius is larger than the chip's height, so Compose clamps it and the chip
 * becomes a pill of any width.
 */
@Composable
fun CountChip(count: Int) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0x1F5B8CFF))
            .border(1.dp, Color(0x405B8CFF), RoundedCornerShape(999.dp))
            .padding(horizontal = 9.dp, vertical = 1.dp),
    ) {
        Text(count.toString(), color = C.accentLight, fontSize = 12.sp, fontWeight = SemiBold)
    }
}

/**
 * The toggle holds no state: a tap sends the negation of the value it was given, and the new label
 * shows only after UiState returns the changed flag.
 */
@Composable
fun AutoConnectToggle(autoConnect: Boolean, vm: TestViewModel) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (autoConnect) Color(0x1F3DD68C) else Color(0x1FEF9F27))
            .border(
                1.dp,
                if (autoConnect) Color(0x593DD68C) else Color(0x59EF9F27),
                RoundedCornerShape(7.dp),
            )
            .clickable { vm.setAutoConnect(!autoConnect) }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (autoConnect) "自动连接" else "手动连接",
            color = if (autoConnect) C.success else Color(0xFFEF9F27),
            fontSize = 11.sp,
            fontWeight = SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * combinedClickable is experimental in this Foundation API, so the opt-in is needed for the long
 * press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun QueueRowView(row: TestViewModel.QueueRow, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Only a current row that is not ignored gets the tinted gradient; every other row gets a
    // fully transparent brush, so both cases share one Brush type.
    val background = when {
        row.isIgnored || !row.isCurrent -> Brush.horizontalGradient(
            listOf(Color.Transparent, Color.Transparent))
        else -> Brush.horizontalGradient(listOf(Color(0x1A5B8CFF), Color.Transparent))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .border(0.dp, Color.Transparent, RoundedCornerShape(0.dp))
            .combinedClickable(
                onClick = { if (!row.isIgnored) onClick() },
                onLongClick = onLongClick,
            )
            .padding(horizontal = 14.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // status dot
        if (row.isCurrent) {
            // The pulse runs only while the row is current; alpha goes from 0.35 to 1 in 900 ms
            // and back, so one full cycle takes 1800 ms.
            val transition = rememberInfiniteTransition(label = "breath")
            val alpha by transition.animateFloat(
                initialValue = 0.35f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
                label = "alpha")
            Box(Modifier.size(7.dp).clip(CircleShape).background(C.success.copy(alpha = alpha)))
            Spacer(Modifier.width(10.dp))
        } else if (row.isMounted) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(C.success))
            Spacer(Modifier.width(10.dp))
        }

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.name,
                color = if (row.isIgnored) C.textDim else C.success,
                fontSize = 14.sp, fontWeight = SemiBold,
                maxLines = 1,
            )
            Text(row.device.address, color = C.textDim, fontSize = 10.sp, maxLines = 1)
        }

        // Ignored rows show a badge in place of battery and signal readings.
        if (row.isIgnored) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0x1FF87171))
                    .border(1.dp, Color(0x4DF87171), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                Text("非锁定型号", color = C.danger, fontSize = 9.sp, fontWeight = SemiBold)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // 电量
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A battery value of exactly "--" is taken as unknown and drawn dim; any other
                    // string is drawn in the accent color.
                    Text(row.battery, color = if (row.battery == "--") C.textDim else C.accentLight,
                        fontSize = 12.sp, fontWeight = SemiBold)
                    Spacer(Modifier.width(2.dp))
                    Text("电", color = C.textDim, fontSize = 9.sp)
                }
                // 信号
                if (row.rssi <= -100) {
                    Text("--", color = C.textDim, fontSize = 12.sp, fontWeight = SemiBold)
                } else {
                    // The same two thresholds choose both the color and the label, so they must be
                    // changed together: -45 takes the first band, -65 the second and -80 the last.
                    val color = when {
                        row.rssi >= -50 -> C.success
                        row.rssi >= -70 -> Color(0xFFEF9F27)
                        else -> C.danger
                    }
                    val label = when {
                        row.rssi >= -50 -> "强"
                        row.rssi >= -70 -> "中"
                        else -> "弱"
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(row.rssi.toString(), color = C.textSecondary, fontSize = 12.sp, fontWeight = SemiBold)
                        Spacer(Modifier.width(4.dp))
                        Text(label, color = color, fontSize = 11.sp, fontWeight = SemiBold)
                    }
                }
            }
        }
    }
}
