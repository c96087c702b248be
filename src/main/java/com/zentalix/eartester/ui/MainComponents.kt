/*
 * Compose pieces for the app's main screens: a top bar driven by TestViewModel.UiState, the lock
 * tag and button helpers it uses, a toast box, a screen that blocks an outdated version, and a
 * splash screen with a drawn logo. TopBar only reads state and sends taps to the view model
 * (setting lockEnabled, calling toggleWorking) or to the caller's callbacks, so every visible
 * change comes back through a new state and a recomposition. None of these functions keep state of
 * their own. The logo sizes every shape as a fraction of the canvas width.
 */
package com.zentalix.eartester.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentalix.eartester.ui.theme.C
import com.zentalix.eartester.ui.viewmodel.TestViewModel

@Composable
fun TopBar(state: TestViewModel.UiState, vm: TestViewModel, compact: Boolean, onOpenSettings: () -> Unit, onBack: (() -> Unit)? = null) {
    // A zero-radius rounded shape makes the 1dp border a plain rectangle around the whole bar.
    // Children run left to right: indicator, status pill, optional lock tag, work button, optional
    // back button, settings icon.
    Row(
        Modifier.fillMaxWidth().height(50.dp).background(C.bgApp)
            .border(1.dp, C.border, RoundedCornerShape(0.dp)).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // 蓝牙状态指示：常亮展示"蓝牙已开启"。圆点+文字在窄环境只留圆点。
        if (!compact) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(C.success))
                Spacer(Modifier.width(7.dp))
                Text("蓝牙已开启", color = C.textSecondary, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium)
            }
        } else {
            Box(Modifier.size(7.dp).clip(CircleShape).background(C.success))
        }
        // weight(1f) lets the status pill take whatever width the fixed items leave, so it narrows
        // as the lock tag or back button appear.
        Row(
            Modifier.weight(1f).height(32.dp).clip(RoundedCornerShape(10.dp))
                .background(C.bgPanel).border(1.dp, C.border, RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // 状态圆点：工作且扫描中为绿色，否则为暗色。
            Box(Modifier.size(7.dp).clip(CircleShape)
                .background(if (state.working && state.scanning) C.success else C.textDim))
            Spacer(Modifier.width(10.dp))
            // working=false wins even when scanning is true, so that case shows standby; only
            // working with scanning shows scanning, and working without scanning shows paused,
            // matching the dot, which is green only in the working-and-scanning case. maxLines = 1
            // stops a long label from growing past the pill's fixed 32dp height.
            Text(
                when {
                    !state.working -> "待机中"
                    state.scanning -> "扫描中"
                    else -> "已暂停扫描"
                },
                color = C.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                maxLines = 1
            )
            // The weighted spacer pushes the queue count to the pill's right edge.
            Spacer(Modifier.weight(1f))
            if (!compact) {
                // Only entries whose isIgnored is false are counted, e.g. 5 queued with 2 ignored
                // shows 3. The count is recomputed on each recomposition.
                Text("已入队 ${state.queueDevices.count { !it.isIgnored }} 台",
                    color = C.textDim, fontSize = 11.sp,
                    maxLines = 1)
            }
        }
        // 锁定状态的常显标签：点击退出锁定。
        if (state.lockEnabled) {
            // A blank lockedModel, empty or whitespace only, shows a placeholder instead of an
            // empty tag. The tap only calls vm.setLockEnabled(false); the tag leaves once the
            // state reports lockEnabled as false.
            LockTag(if (state.lockedModel.isBlank()) "未设置" else state.lockedModel,
                onClick = { vm.setLockEnabled(false) })
        }
        // Label and accent both follow state.working, so the new label shows only after
        // toggleWorking changes the state.
        TopButton(if (state.working) "关闭工作" else "开始工作", accent = if (state.working) C.success else C.accent, onClick = { vm.toggleWorking() })
        // 返回按钮：仅在提供 onBack 时显示。
        if (onBack != null) {
            Box(
                Modifier.clip(RoundedCornerShape(8.dp)).background(C.borderStrong)
                    .clickable { onBack() }.padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Text("返回", color = C.textSecondary, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium)
            }
        }
        // The settings icon has no content description and is made clickable directly, with no
        // padding around its 26dp size.
        Icon(Icons.Default.Settings, null, Modifier.size(26.dp).clickable { onOpenSettings() }, tint = C.textSecondary)
    }
}

/**
 * Pill with a lock icon and one line of model text; what a tap does is left entirely to onClick.
 */
@Composable
fun LockTag(model: String, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(7.dp)).background(Color(0x1F3DD68C))
            .border(1.dp, Color(0x593DD68C), RoundedCornerShape(7.dp))
            .clickable { onClick() }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Lock, null, Modifier.size(11.dp), tint = C.success)
        Spacer(Modifier.width(5.dp))
        Text(model, color = C.success, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1)
    }
}

/** 上栏按钮：传入 accent 时用其着色，否则为次要色。 */
@Composable
fun TopButton(text: String? = null, icon: ImageVector? = null, accent: Color? = null, onClick: () -> Unit) {
    // With text null the horizontal padding is zero, so an icon-only button gets its width from
    // the icon box's own 10dp padding. With both given, the icon comes first. An accent tints the
    // background at 22% alpha, borders with the full accent and turns the text white.
    Row(
        Modifier.clip(RoundedCornerShape(9.dp))
            .background(if (accent != null) accent.copy(alpha = 0.22f) else C.borderStrong)
            .border(1.dp, if (accent != null) accent else Color(0xFF2A3345), RoundedCornerShape(9.dp))
            .clickable { onClick() }
            .padding(
                horizontal = if (text != null) 14.dp else 0.dp,
                vertical = 7.dp
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) Box(Modifier.padding(horizontal = 10.dp, vertical = 7.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(16.dp), tint = C.textSecondary)
        }
        if (text != null) Text(text, color = if (accent != null) Color.White else C.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun ToastView(msg: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before clip, background and padding, so its size and
    // position wrap the whole toast. Placement and when to show it are up to the caller.
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(C.borderStrong)
            .border(1.dp, Color(0xFF2A3345), RoundedCornerShape(12.dp))
            .padding(horizontal = 22.dp, vertical = 11.dp)
    ) { Text(msg, color = C.textPrimary, fontSize = 13.sp) }
}

/**
 * 低版本拦截页：显示公告（为空时用默认文案），提供前往官网下载与退出。
 */
@Composable
fun LicenseBlockedScreen(notice: String, deadline: String, modifier: Modifier = Modifier) {
    // The context is read during composition and captured by both click handlers below.
    val ctx = LocalContext.current
    Column(
        modifier.background(C.bgApp).padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Default.Lock, null, Modifier.size(52.dp), tint = C.danger)
        Spacer(Modifier.height(18.dp))
        Text("示例科技", color = C.textOnDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("当前版本过低", color = C.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(10.dp))
        // isNotBlank means a notice of only spaces or newlines also falls back to the default
        // text.
        Text(
            if (notice.isNotBlank()) notice
            else "为给您带来更稳定的测试体验，新版本已上线。\n当前版本过低，无法继续使用，\n请前往官网下载最新版本。",
            color = C.textSecondary, fontSize = 13.sp, lineHeight = 20.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(26.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // startActivity is wrapped in a try so a failure, such as no app handling the VIEW
            // intent, is swallowed and the tap does nothing visible.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).background(C.accent)
                    .clickable { try { ctx.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.vendor.example"))) } catch (_: Exception) {} }
                    .padding(horizontal = 22.dp, vertical = 11.dp)
            ) { Text("前往官网下载", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            // The as? cast yields null when the context is not an Activity, and then the exit tap
            // does nothing.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).background(C.borderStrong)
                    .clickable { (ctx as? Activity)?.finish() }
                    .padding(horizontal = 22.dp, vertical = 11.dp)
            ) { Text("退出", color = C.textSecondary, fontSize = 14.sp) }
        }
    }
}

/** 启动页：Logo + 品牌名 + 副标题。 */
@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    // The Box's alignment centres the column both ways within whatever size the modifier gives.
    Box(modifier.background(C.bgOuter), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            F1Logo(Modifier.size(112.dp))
            Spacer(Modifier.height(24.dp))
            Text("示例科技", color = C.textOnDark, fontSize = 40.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
            Spacer(Modifier.height(12.dp))
            Text("专业音频测试工具", color = C.textSecondary, fontSize = 15.sp,
                letterSpacing = 4.sp)
        }
    }
}

@Composable
fun F1Logo(modifier: Modifier = Modifier) {
    val blue = C.accent
    val teal = Color(0xFF5DCAA5)
    val green = Color(0xFF97C459)
    // 左侧三条蓝色竖条与右侧三条青色竖条对称排列，中心一个绿点。
    Canvas(modifier) {
        // Every coordinate is a fraction of the width and the dot sits at (c, c), so the logo is
        // only centred on a square canvas; the height is never read.
        val w = size.width; val c = w / 2f
        val barW = w * 0.05f
        // x is the bar's centre; subtracting barW / 2 gives its left edge, and a corner radius of
        // barW / 2 fully rounds both ends.
        fun bar(x: Float, top: Float, barH: Float, color: Color) {
            drawRoundRect(color = color, topLeft = Offset(x - barW / 2f, top),
                size = Size(barW, barH), cornerRadius = CornerRadius(barW / 2f))
        }
        // Bars mirror each other at offsets 0.16, 0.28 and 0.40 of the width from the centre,
        // shrinking outward in height 0.42, 0.29, 0.16. For w = 100 the outermost left bar spans x
        // 7.5 to 12.5 and y 43 to 59.
        bar(c - w * 0.16f, w * 0.29f, w * 0.42f, blue)
        bar(c - w * 0.28f, w * 0.36f, w * 0.29f, blue)
        bar(c - w * 0.40f, w * 0.43f, w * 0.16f, blue)
        bar(c + w * 0.16f, w * 0.29f, w * 0.42f, teal)
        bar(c + w * 0.28f, w * 0.36f, w * 0.29f, teal)
        bar(c + w * 0.40f, w * 0.43f, w * 0.16f, teal)
        // The dot's radius is 0.06 of the width, e.g. a radius of 6 at (50, 50) when w = 100.
        drawCircle(green, w * 0.06f, Offset(c, c))
    }
}
