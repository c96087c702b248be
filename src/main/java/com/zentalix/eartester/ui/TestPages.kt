/*
 * Builds the test-mode selector screen and leaves navigation to the caller. A centered column
 * stacks a brand row, a heading, a subtitle, a row of three cards and a footer hint. Each card's
 * click hands a fixed code to onSelect. Shared colors come from the theme object C, and each card
 * gets its own accent literals.
 */
package com.zentalix.eartester.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentalix.eartester.ui.theme.C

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
