/*
 * Provides two reusable stateless composables: a numbered step line and a card that shows a slider
 * value as a whole-number dBC reading above its low and high labels. Neither keeps state of its
 * own, so the slider value lives with the caller, who must pass back what onChange reports.
 */
package com.zentalix.eartester.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentalix.eartester.ui.theme.C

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
