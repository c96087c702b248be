/*
 * Provides Compose UI for the tester's pages; here, a merge-key button that shows a play icon, a
 * mic icon and two captions. The button keeps no state of its own: the caller passes the lit flag
 * and must flip it in onClick, and every fill, border, tint and caption follows that one flag.
 */
package com.zentalix.eartester.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentalix.eartester.ui.theme.C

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
            .border(1.dp, if (lit) C.success else Color(0xFF232C3E), RoundedCornerShape(10.dp))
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
