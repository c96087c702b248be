/*
 * Shows the screen for a test type whose test page is unavailable, styled from the shared C
 * palette, and hands the way back to the caller through onBack.
 */
package com.zentalix.eartester.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentalix.eartester.ui.theme.C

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
