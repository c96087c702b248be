/*
 * Renders a stateless first-run screen that explains why an accessibility service must be enabled
 * before automatic Bluetooth testing, lists the setup steps, and offers three exits: back, go to
 * settings, or skip to manual pairing. Each exit only invokes a callback the caller supplies, so
 * navigation and any check on whether the service is now enabled happen outside this page. The
 * page itself never reads or stores the service state.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentalix.eartester.ui.theme.C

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
