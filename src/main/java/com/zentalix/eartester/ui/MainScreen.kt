/*
 * Collects the view model's UI state once and routes the whole screen from it, using a saveable
 * test-type string to choose between the selector, the Bluetooth workspace, the Type-C and wired
 * pages, and a placeholder, all behind a timed splash. Side effects run through LaunchedEffect
 * blocks: vm.start once, toast expiry, music changes, and turning USB or wired mode on when their
 * pages appear. The Bluetooth branch is gated by an accessibility guide that polls until the
 * service is enabled or skipped. A license overlay, the lock-model dialog and the settings drawer
 * are drawn on top of whichever page is showing.
 */
package com.zentalix.eartester.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zentalix.eartester.ui.components.SettingsDrawer
import com.zentalix.eartester.ui.theme.C
import com.zentalix.eartester.ui.viewmodel.TestViewModel
import kotlinx.coroutines.delay

// 主界面根节点：全屏背景 + 按测试类型切换的页面 + 授权遮罩，
// 之外是型号锁定确认对话框与设置 Drawer。
@Composable
fun MainScreen(
    vm: TestViewModel = viewModel(),
    // 「从手机选择音乐」的回调，透传给测试页和设置 Drawer。
    onPickMusic: () -> Unit = {},
    // 用户选中的音乐 URI；非空时触发 vm.changeMusic(uri)。
    pickedMusicUri: Uri? = null
) {
    // Every branch below reads this one snapshot, so any emission from vm.uiState recomposes the
    // chosen page, the overlay and the dialog together.
    val state by vm.uiState.collectAsState()
    // 设置 Drawer 是否打开。
    var showSettings by remember { mutableStateOf(false) }
    // 启动 splash。`rememberSaveable` 让配置变更（旋转等）后不再重播。
    var showSplash by rememberSaveable { mutableStateOf(true) }
    // 测试类型：空表示停在选择页；"bt" 进入蓝牙主工作区，"tc" / "jack" 进入
    // Type-C / 有线页，其他类型显示占位页。返回按钮清空以重新选择。
    var testType by rememberSaveable { mutableStateOf("") }
    // 自适应布局：屏宽 < 640 dp 视为 compact；队列宽度取屏宽的 38%，上限 270 dp。
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // For example, 400 dp gives compact true and a queue of 400 × 0.38 = 152 dp, while 800 dp
    // gives 304, which is capped to 270 dp.
    val compact = screenWidthDp < 640
    val queueWidth = minOf(270, (screenWidthDp * 0.38).toInt()).dp

    // Splash 停留 3s 后隐藏。
    LaunchedEffect(Unit) {
        // Keyed on Unit, this restarts whenever MainScreen re-enters composition; after a rotation
        // showSplash is already false, so setting it again changes nothing.
        delay(3_000)
        showSplash = false
    }

    // 首次进入组合时启动一次 vm.start()。
    LaunchedEffect(Unit) {
        // This also runs again whenever MainScreen re-enters composition, not only on the first
        // launch.
        vm.start()
    }

    // Toast 1.8s 自动清空。
    LaunchedEffect(state.toast) {
        // Keyed on the toast text, so a new message cancels the pending timer and starts a fresh
        // 1.8 s. Setting the identical text again leaves the key unchanged and does not restart
        // it.
        if (state.toast.isNotEmpty()) {
            delay(1800)
            vm.clearToast()
        }
    }

    // 选中音乐后触发 vm.changeMusic(uri)。
    LaunchedEffect(pickedMusicUri) {
        // Keyed on the URI value: a null URI is ignored, and handing in the same URI twice in a
        // row does not call changeMusic again.
        if (pickedMusicUri != null) vm.changeMusic(pickedMusicUri)
    }

    // 整屏背景统一用 C.bgOuter。
    Box(
        modifier = Modifier.fillMaxSize().background(C.bgOuter),
        contentAlignment = Alignment.TopStart
    ) {
        // Splash 显示期间只渲染 splash，铺满屏幕。
        if (showSplash) {
            SplashScreen(modifier = Modifier.fillMaxSize())
        } else if (testType.isEmpty()) {
            // 测试类型选择页。
            TestTypeSelectorPage(
                onSelect = { picked -> testType = picked },
                modifier = Modifier.fillMaxSize()
            )
        } else if (testType == "bt") {
            // 蓝牙测试需要无障碍服务：未开启且用户未跳过时先显示引导页。
            var a11ySkipped by remember(testType) { mutableStateOf(false) }
            // a11ySkipped is remembered per testType and lives only while this branch is composed,
            // so leaving to the selector and coming back shows the guide again if the service is
            // still off.
            if (!vm.isA11yEnabled() && !a11ySkipped) {
                A11yGuidePage(
                    onGoSettings = { vm.openA11ySettings() },
                    onSkip = { a11ySkipped = true },
                    onBack = { testType = "" },
                    modifier = Modifier.fillMaxSize()
                )
                // 用户从系统设置返回：每 800ms 检测一次启用状态，一旦生效自动进入主测试页。
                LaunchedEffect(Unit) {
                    // The loop waits at least one 800 ms tick before each check and ends by
                    // setting a11ySkipped. It is cancelled when skip or back removes the guide
                    // from composition.
                    do {
                        delay(800)
                    } while (!vm.isA11yEnabled())
                    a11ySkipped = true
                }
            } else {
            // 蓝牙主测试页：圆角卡片（阴影 + C.bgApp 背景），左侧队列，右侧 TopBar + 工作区。
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(10.dp)
                    .shadow(
                        elevation = 16.dp,
                        shape = RoundedCornerShape(20.dp)
                    )
                    .clip(RoundedCornerShape(20.dp))
                    .background(C.bgApp),
                contentAlignment = Alignment.TopStart
            ) {
                // The queue gets a fixed width and the column takes all the remaining width
                // through weight(1f).
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    QueuePanel(
                        state = state,
                        vm = vm,
                        modifier = Modifier.width(queueWidth).fillMaxHeight()
                    )
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Clearing testType removes this whole branch, so any running work must be
                        // stopped first through stopWorking.
                        TopBar(
                            state = state,
                            vm = vm,
                            compact = compact,
                            onOpenSettings = { showSettings = true },
                            onBack = {
                                // 返回选择页前先停掉正在运行的测试。
                                if (state.working) vm.stopWorking()
                                testType = ""
                            }
                        )
                        // weight(1f) gives the workspace all the height left below the TopBar.
                        Workspace(
                            state = state,
                            vm = vm,
                            modifier = Modifier.weight(1f).fillMaxHeight()
                        )
                    }
                }
            }
            // Toast 显示在卡片之上，顶部居中。
            if (state.toast.isNotEmpty()) {
                // This sits in the outer Box scope, so TopCenter refers to the full screen rather
                // than the padded card. Only the Bluetooth branch draws toasts, though the timer
                // above clears them on every page.
                ToastView(
                    msg = state.toast,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 14.dp)
                )
            }
            }
        } else if (testType == "tc") {
            // Type-C 测试页：进入时开启 USB 模式，返回时关闭。
            TypeCPage(
                state = state,
                vm = vm,
                onBack = {
                    vm.setUsbMode(false)
                    testType = ""
                },
                modifier = Modifier.fillMaxSize(),
                onPickMusic = onPickMusic
            )
            // This runs once after the page first composes, and again after recreation because
            // testType is saveable. USB mode is switched off only by this page's onBack.
            LaunchedEffect(Unit) {
                vm.setUsbMode(true)
            }
        } else if (testType == "jack") {
            // 有线耳机测试页：进入时开启有线模式，返回时关闭。
            WiredPage(
                state = state,
                vm = vm,
                onBack = {
                    vm.setWiredMode(false)
                    testType = ""
                },
                modifier = Modifier.fillMaxSize(),
                onPickMusic = onPickMusic
            )
            // This mirrors the Type-C case: wired mode is switched on when the page appears and
            // switched off only through onBack.
            LaunchedEffect(Unit) {
                vm.setWiredMode(true)
            }
        } else {
            // 其他测试类型的占位页。
            PlaceholderPage(
                type = testType,
                onBack = { testType = "" },
                modifier = Modifier.fillMaxSize()
            )
        }

        // 授权受限时全屏遮罩，覆盖在测试页之上。
        if (state.licenseBlocked) {
            // Because it is drawn last in the Box, it covers every branch, including the splash
            // and the selector. It does not cover the AlertDialog, which opens in its own window.
            LicenseBlockedScreen(
                notice = state.licenseNotice,
                deadline = state.licenseDeadline,
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    // 开启型号锁定前的确认对话框：确认 → vm.confirmLockModel()；
    // 取消或关闭 → vm.dismissLockModelPrompt()。
    val prompt = state.lockModelPrompt
    // prompt holds the model text shown in the message. The dialog stays open until the view model
    // sets lockModelPrompt back to null through its confirm or dismiss handlers.
    if (prompt != null) {
        AlertDialog(
            onDismissRequest = { vm.dismissLockModelPrompt() },
            confirmButton = {
                TextButton(onClick = { vm.confirmLockModel() }) {
                    Text("确认锁定")
                }
            },
            dismissButton = {
                TextButton(onClick = { vm.dismissLockModelPrompt() }) {
                    Text("取消")
                }
            },
            title = {
                Text("锁定型号")
            },
            text = {
                Text(
                    text = "型号：$prompt\n\n" +
                        "开启型号锁定后，队列只显示匹配该型号的设备，其他型号自动忽略。",
                    color = C.textDim,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            },
            containerColor = C.bgApp
        )
    }

    // 设置 Drawer。
    SettingsDrawer(
        visible = showSettings,
        state = state,
        vm = vm,
        onClose = { showSettings = false },
        onOpenAudioPicker = onPickMusic
    )
}
