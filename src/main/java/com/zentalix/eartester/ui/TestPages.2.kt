/*
 * Defines a reusable Compose card that shows a caller-supplied icon, a title, a description and a
 * colored tag, and reports taps through a callback; colors come from the shared theme object C.
 */
package com.zentalix.eartester.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
