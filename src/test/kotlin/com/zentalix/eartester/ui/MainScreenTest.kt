/*
 * Screen jobs through MainActivity: splash, the type selector and its three pages, the settings
 * drawer, the tone picker, the lock-model dialog, the audio picker and pause/resume, driven by taps
 * as a tester makes them.
 */
package com.zentalix.eartester.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.zentalix.eartester.EarTesterApp
import com.zentalix.eartester.MainActivity
import com.zentalix.eartester.core.audio.DoubleTapBridge
import com.zentalix.eartester.ui.viewmodel.TestViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers fix a 1280x800 dp landscape mdpi screen, so every run lays the screens out the
 * same way for the node lookups.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class MainScreenTest {
    /**
     * Launches MainActivity before each test and exposes its Compose tree, its main clock and the
     * activity itself.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved against the activity on each access, so it is the same TestViewModel instance the
     * screen is bound to.
     */
    private val vm get() = ViewModelProvider(compose.activity)[TestViewModel::class.java]
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()
    /**
     * Moving the Compose clock 3.5 s ahead carries the app past the splash; the selector prompt is
     * then asserted as the common starting point.
     */
    private fun selector() = compose.mainClock.advanceTimeBy(3_500).also { shows("请选择测试方式") }

    /** 蓝牙卡片 → 无障碍引导 → 忽略 → 工作区。 */
    private fun workspace() {
        selector(); tap("蓝牙测试")
        // Choosing manual pairing skips the auto-pair service and goes straight to the workspace,
        // whose queue header is checked next.
        shows("开启自动配对服务"); tap("忽略（手动配对）")
        shows("蓝牙列表排队")
    }

    // Type-C / 3.5mm 页会打开进程级的测试标志，别留给同一 JVM 里的下一个测试。
    @After fun tearDown() = DoubleTapBridge.setTestingActive(false)

    /**
     * The splash title is present at launch and gone once the clock has passed the splash.
     */
    @Test fun splashThenSelector() {
        shows("专业音频测试工具")
        selector()
        compose.onNodeWithText("专业音频测试工具").assertDoesNotExist()
    }

    @Test fun bluetoothCardOpensGuideThenWorkspaceAndBackReturns() {
        workspace()
        tap("返回")
        shows("请选择测试方式")
    }

    /**
     * Each cable card sets its mode flag while its page is open. Going back must clear it, which
     * is checked explicitly for usbMode.
     */
    @Test fun typeCAndWiredCardsOpenTheirPagesAndBackReturns() {
        selector()
        tap("Type-C 测试"); shows("请插入 Type-C 耳机")
        assertTrue(vm.uiState.value.usbMode)
        tap("返回"); shows("请选择测试方式")
        assertEquals(false, vm.uiState.value.usbMode)
        tap("3.5mm 测试"); shows("请插入 3.5mm 耳机")
        assertTrue(vm.uiState.value.wiredMode)
        tap("返回"); shows("请选择测试方式")
    }

    @Test fun settingsDrawerOpensAndAControlChangesTheState() {
        workspace()
        // 设置图标是顶栏里唯一没有文字的可点控件。
        compose.onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        // The full-mode entry maps to testMode 0, and its usage hint appears once it is picked.
        compose.onNodeWithText("全模式").performScrollTo().performClick()
        assertEquals(0, vm.uiState.value.testMode)
        shows("按耳机按键闪亮即通过 · 双击上/下曲进测麦 · 播放/暂停键退测麦")
        // Closing by the 关闭 content description removes the drawer; the threshold label vanishing
        // confirms this.
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("信号阈值").assertDoesNotExist()
    }

    @Test fun tonePickerSelectsATone() {
        selector(); tap("Type-C 测试")
        // Indices are zero-based, so the third built-in tone is index 2. Picking it also dismisses
        // the picker dialog.
        tap("测试音乐"); tap("内置 ③ 全频旋律（测音质/声道）")
        assertEquals(2, vm.uiState.value.testToneIndex)
        compose.onNodeWithText("选择测试音乐").assertDoesNotExist()
    }

    @Test fun lockDialogConfirmsAndTheLockTagUnlocks() {
        workspace()
        // Calling requestLockModel inside runOnIdle changes state with Compose idle, and the
        // confirmation dialog should then appear.
        compose.runOnIdle { vm.requestLockModel("AirBuds X1") }
        shows("锁定型号"); tap("确认锁定")
        assertTrue(vm.uiState.value.lockEnabled)
        // Once locked, the model name is shown as a tag. Tapping that tag disables the lock and
        // removes the tag.
        tap("AirBuds X1")
        assertEquals(false, vm.uiState.value.lockEnabled)
        compose.onNodeWithText("AirBuds X1").assertDoesNotExist()
    }

    @Test fun localMusicRowOpensTheAudioPickerAndThePickIsKept() {
        selector(); tap("Type-C 测试")
        tap("测试音乐"); tap("手机本地音乐")
        // Robolectric records the picker intent instead of launching anything. The test checks
        // that it asks for audio only, then returns a content URI as RESULT_OK.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(listOf("audio/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
        val song = Uri.parse("content://media/external/audio/media/7")
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(song))
        // Lets the activity-result callback and the settings write finish before the URI is read
        // back.
        compose.waitForIdle()
        // 取 vm 自己的 Application：Robolectric 下 AndroidViewModelFactory 的静态单例留着第一个测试的。
        assertEquals(song.toString(), vm.getApplication<EarTesterApp>().settings.musicUri)
    }

    @Test fun scanPausesInBackgroundAndResumes() {
        // Starting work begins a scan. The next steps tie pausing and resuming that scan to the
        // activity lifecycle.
        workspace(); tap("开始工作")
        assertTrue(vm.uiState.value.scanning)
        // Dropping the activity to STARTED, as when it leaves the foreground, must stop scanning;
        // returning to RESUMED restarts it.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(false, vm.uiState.value.scanning)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(vm.uiState.value.scanning)
    }
}
