/* TestViewModel's jobs run as start() joins the Bluetooth, audio and USB layers, on Robolectric's shadows. */
package com.zentalix.eartester.ui.viewmodel

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.zentalix.eartester.EarTesterApp
import com.zentalix.eartester.R
import com.zentalix.eartester.core.audio.DoubleTapBridge
import com.zentalix.eartester.core.audio.audioDevice
import com.zentalix.eartester.core.engine.TestItemResult
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestRecord
import com.zentalix.eartester.core.engine.TestState
import com.zentalix.eartester.data.TestRecordRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Each test builds a TestViewModel against shadows of the adapter, its HEADSET and A2DP proxies,
 * AudioManager and MediaPlayer, then drives it with broadcasts, key events and direct calls.
 */
@RunWith(RobolectricTestRunner::class)
class TestViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<EarTesterApp>()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * The proxies are created without any service binding. setUp registers them with the adapter
     * shadow, so the view model and the tests work on these same objects.
     */
    private val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
    private val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
    private val am = app.getSystemService(AudioManager::class.java)!!
    /**
     * vm lives in this private store; clearing it in tearDown runs the view model's onCleared.
     */
    private val store = ViewModelStore()
    /**
     * Set by the create listener, so it always refers to the MediaPlayer created most recently.
     */
    private var player: MediaPlayer? = null
    /**
     * Incremented on each press, so every key event carries a new time.
     */
    private var downTime = 0L
    private lateinit var vm: TestViewModel
    private val state get() = vm.uiState.value

    @Before fun setUp() {
        // Every data source reports a 250 ms duration with no preparation delay, so any URI can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(250, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        shadowOf(adapter).apply {
            setEnabled(true)
            setProfileProxy(BluetoothProfile.HEADSET, headset)
            setProfileProxy(BluetoothProfile.A2DP, a2dp)
        }
        // The factory is given this test's Application, so vm and the repository share the same
        // context.
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[TestViewModel::class.java]
        // start() joins the Bluetooth, audio and USB layers; idling afterwards runs whatever it
        // posted before the first test step.
        vm.start()
        idle()
    }

    @After fun tearDown() {
        store.clear()
        DoubleTapBridge.setTestingActive(false) // 进程级标志，别留给后面的测试
    }

    /**
     * Broadcasts and posted tasks wait on the main looper until this call runs them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun headphones(n: Int, name: String = "Buds $n"): BluetoothDevice =
        adapter.getRemoteDevice("00:11:22:33:44:%02X".format(n)).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBluetoothClass(BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES))
        }

    /**
     * Sets both the bond state and the created-bond flag, so the device reads as already paired.
     */
    private fun bonded(d: BluetoothDevice) = d.also { shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED); shadowOf(it).setCreatedBond(true) }

    /** 等 IO 线程上的挂载/连接交回主线程。 */
    private fun await(done: () -> Boolean) = repeat(60) { if (!done()) { Thread.sleep(50); idle() } }

    /**
     * Compares the data source that was last loaded, not whether the player is actually playing.
     */
    private fun playing(uri: Uri) = assertEquals(DataSource.toDataSource(app, uri), shadowOf(player).dataSource)

    /**
     * Builds the android.resource URI that points at a raw resource of this package.
     */
    private fun tone(res: Int) = Uri.parse("android.resource://${app.packageName}/$res")

    /**
     * Lists an SCO communication device carrying the headset's address as available; the mic tests
     * call this before starting the mic.
     */
    private fun micAvailable(d: BluetoothDevice) =
        shadowOf(am).setAvailableCommunicationDevices(listOf(audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, true, d.address)))

    /**
     * Attaches the device extra plus any extras from the lambda, then idles so receivers have run
     * before this returns.
     */
    private fun send(action: String, d: BluetoothDevice, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d).apply(extras))
        idle()
    }

    /**
     * RSSI is sent as a short, the type ACTION_FOUND uses; the default of -60 passes the filter in
     * the first test.
     */
    private fun found(d: BluetoothDevice, rssi: Int = -60) =
        send(BluetoothDevice.ACTION_FOUND, d) { putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()) }

    private fun connect(d: BluetoothDevice) {
        // Marks the device connected on the HEADSET proxy before the ACL broadcast, so the
        // handler's state queries already see it.
        shadowOf(headset).addConnectedDevice(d)
        send(BluetoothDevice.ACTION_ACL_CONNECTED, d)
    }

    /** 耳机按键：媒体键广播经 KeyPressObserver 进入 onKeyPressed。 */
    private fun press(code: Int) {
        // Only ACTION_DOWN is sent. ++downTime runs first, so down time and event time share the
        // new value.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(++downTime, downTime, KeyEvent.ACTION_DOWN, code, 0)))
        idle()
    }

    /**
     * setActiveDevice is reached by reflection, and so is getActiveDevice later on.
     */
    private fun setActive(d: BluetoothDevice) =
        a2dp.javaClass.getMethod("setActiveDevice", BluetoothDevice::class.java).invoke(a2dp, d)

    /**
     * Returns null when there is no current record or it has no item of that type.
     */
    private fun item(type: TestItemType) = state.currentRecord?.items?.firstOrNull { it.type == type }?.state

    /**
     * Queue rows as (address, ignored) pairs in display order.
     */
    private fun rows() = state.queueDevices.map { it.device.address to it.isIgnored }

    @Test fun workingScansQueuesFoundHeadsetsAndStopClearsThem() {
        vm.startWorking()
        // Working implies both the view model's scanning flag and real adapter discovery.
        assertTrue(state.working && state.scanning && adapter.isDiscovering)
        val (a, b, weak) = (1..3).map { headphones(it) }
        found(a)
        found(b)
        vm.setRssiFilterEnabled(true)
        // With the filter on, a device at -80 dBm is not queued, while the -60 ones stay.
        found(weak, -80)
        assertEquals(listOf(a.address to false, b.address to false), rows())
        vm.stopWorking()
        assertFalse(state.working || state.scanning || adapter.isDiscovering)
        // Stopping ends discovery and empties the queue.
        assertTrue(state.queueDevices.isEmpty())
    }

    @Test fun modelLockIgnoresOtherModelsUntilDisabled() {
        vm.startWorking()
        val pro = headphones(1, "Buds Pro")
        val other = headphones(2, "Other X")
        found(pro)
        found(other)
        // Requesting a lock only raises a prompt; confirmLockModel is what actually enables it.
        vm.requestLockModel("Buds Pro")
        assertEquals("Buds Pro", state.lockModelPrompt)
        vm.confirmLockModel()
        assertTrue(state.lockEnabled && state.lockModelPrompt == null && state.lockedModel == "Buds Pro")
        found(other)
        // Rediscovered after the lock, the other model stays in the queue but is flagged as
        // ignored.
        assertEquals(listOf(pro.address to false, other.address to true), rows())
        vm.setLockEnabled(false)
        // Disabling the lock clears the ignored flag on rows that are already queued.
        assertEquals(listOf(pro.address to false, other.address to false), rows())
    }

    @Test fun singleConnectRecordsConnectionAndKeysAndDropSavesTheRecord() {
        vm.startWorking()
        val d = bonded(headphones(1))
        connect(d)
        assertEquals(d.address, state.currentAddress)
        assertEquals(TestState.PASS, item(TestItemType.CONNECTION))
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue("下一曲" in state.keyLit)
        assertEquals(TestState.PASS, item(TestItemType.KEY_NEXT))

        // The disconnect closes the record: the address resets to "--" and the count becomes 1.
        // The record is saved with its items in order, and auto-unbond removes the pairing.
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, d)
        assertEquals("--", state.currentAddress)
        assertEquals(1, state.testCount)
        val saved = TestRecordRepository(app).loadAll().single()
        assertTrue(saved.overallPass && saved.address == d.address && saved.endTime > 0)
        assertEquals(listOf(TestItemType.CONNECTION, TestItemType.KEY_NEXT), saved.items.map { it.type })
        assertEquals(BluetoothDevice.BOND_NONE, d.bondState)

        // 下一台换了型号照样开测；关掉自动解除配对后，掉线的耳机保留配对
        val other = bonded(headphones(2, "Other Y"))
        vm.setAutoUnbond(false)
        connect(other)
        assertEquals(other.address, state.currentAddress)
        assertEquals(TestState.PASS, item(TestItemType.CONNECTION))
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, other)
        assertEquals(2, state.testCount)
        assertEquals(BluetoothDevice.BOND_BONDED, other.bondState)
    }

    @Test fun singleConnectTestsAHeadsetAlreadyConnectedWhenWorkStarts() {
        val d = bonded(headphones(1))
        shadowOf(adapter).setBondedDevices(setOf(d))
        shadowOf(headset).addConnectedDevice(d)
        vm.startWorking()
        // The headset is connected before work starts and no ACL broadcast is sent. Four seconds
        // of looper time are enough for the view model to pick it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(d.address, state.currentAddress)
    }

    @Test fun doubleTapNextEntersTheMicTestAndItsStopRecordsMicPass() {
        vm.setTestMode(0)
        vm.startWorking()
        val d = headphones(1)
        connect(d)
        micAvailable(d)
        // 全模式：第一下记按键，第二下（双击窗口内）进测麦
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertFalse(state.micRunning)
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(TestState.PASS, item(TestItemType.KEY_NEXT))
        assertTrue(state.micRunning)
        // 刚开启（500ms 内）的再次按键不关麦
        vm.toggleMic()
        assertTrue(state.micRunning)
        // A real 550 ms sleep clears the 500 ms window before the second toggle.
        Thread.sleep(550)
        vm.toggleMic()
        assertFalse(state.micRunning)
        assertEquals(TestState.PASS, item(TestItemType.MIC))
    }

    @Test fun backgroundDuringTheMicTestEndsItWithNothingPlaying() {
        vm.startWorking()
        val d = headphones(1)
        connect(d)
        micAvailable(d)
        // toggleMic starts the mic test directly, without any key press.
        vm.toggleMic()
        // Going to the background stops the mic, records MIC as a pass and releases the player,
        // leaving it in END.
        vm.pauseForBackground()
        assertFalse(state.micRunning)
        assertEquals(TestState.PASS, item(TestItemType.MIC))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test fun mountModeMountsFourAndKeysSwitchTheTestedDevice() {
        // Mode 0 is mount mode: several headsets stay connected and keys choose which one is under
        // test.
        vm.setConnectMode(0)
        vm.startWorking()
        val ds = (1..5).map { headphones(it) }
        ds.forEach { connect(it) }
        // Five headsets connect, but only the first four, in connection order, are mounted.
        assertEquals(ds.take(4).map { it.address }, state.queueDevices.filter { it.isMounted }.map { it.device.address })
        // 无活动 A2DP 设备且未选台：切到池内最后连上的一台
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(ds[3].address, state.currentAddress)
        assertEquals(TestState.PASS, item(TestItemType.CONNECTION))
        // 工人按了另一只挂载耳机的键：系统把它设为活动 A2DP 设备
        setActive(ds[0])
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals(ds[0].address, state.currentAddress)
        // Switching from ds[3] to ds[0] closes ds[3]'s record, so the count becomes 1.
        assertEquals(1, state.testCount)
    }

    @Test fun mountModeConnectsNoMoreThanFourOfOneInquiry() {
        vm.setConnectMode(0)
        vm.startWorking()
        val ds = (1..5).map { bonded(headphones(it)) }
        ds.forEach { found(it) }
        val mounted = { state.queueDevices.filter { it.isMounted }.map { it.device.address } }
        // Mounting is finished on IO threads, so this polls until four devices show up.
        await { mounted().size == 4 }
        // An extra 600 ms plus an idle gives any late fifth connect time to appear, so
        // over-mounting would be caught.
        Thread.sleep(600)
        idle()
        assertEquals(ds.take(4).map { it.address }.toSet(), mounted().toSet())
        // The fifth device never gets a HEADSET connection.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(ds[4]))
    }

    @Test fun a2dpPlayingOnAFreshMountPullsAudioBackToTheTestedDevice() {
        vm.setConnectMode(0)
        vm.startWorking()
        val (tested, fresh) = (1..2).map { headphones(it) }
        connect(tested)
        connect(fresh)
        // The tested device is chosen explicitly, so a playback change elsewhere counts as a
        // steal.
        vm.selectMountedDevice(tested.address)
        // 刚连上、无人按键的那只抢到了音乐（系统抢音乐）
        setActive(fresh)
        send(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, fresh) { putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING) }
        val active = a2dp.javaClass.getMethod("getActiveDevice")
        // The view model hands the active device back off the main thread; this polls the
        // reflected getter until it matches.
        await { active.invoke(a2dp) == tested }
        assertEquals(tested, active.invoke(a2dp))
        assertEquals(tested.address, state.currentAddress)
    }

    @Test fun usbAndWiredModesPlayTheToneOnlyWithAHeadsetIn() {
        // Wired mode with no wired headset present creates no player at all.
        vm.setWiredMode(true)
        assertNull(player)
        vm.setWiredMode(false)
        val usb = audioDevice(AudioDeviceInfo.TYPE_USB_HEADSET, true, name = "USB-C Buds")
        shadowOf(am).addOutputDevice(usb, true)
        idle()
        // After idling, the added USB output is reported as connected, with its product name.
        assertTrue(state.usbConnected && state.usbDeviceName == "USB-C Buds")
        vm.setUsbMode(true)
        assertTrue(player!!.isPlaying)
        vm.setUsbMode(false)
        // Leaving USB mode releases the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        shadowOf(am).removeOutputDevice(usb, true)
        shadowOf(am).addOutputDevice(audioDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET, true), true)
        idle()
        vm.setWiredMode(true)
        assertTrue(state.wiredConnected && player!!.isPlaying)
        // Index 2 selects test_tone3, which is loaded into the new player.
        vm.setTestToneIndex(2)
        playing(tone(R.raw.test_tone3))
        // 模式切换经 ModeRegistry 调各模式管理器的 onDeactivate/onActivate
        assertTrue(ShadowLog.getLogsForTag("UsbTestManager").any { it.msg == "Type-C 模式退出" })
        assertTrue(ShadowLog.getLogsForTag("WiredTestManager").any { it.msg == "3.5mm 模式激活" })
    }

    @Test fun aPickedLocalFileIsPlayedAtOnceAsTheTestMusic() {
        shadowOf(am).addOutputDevice(audioDevice(AudioDeviceInfo.TYPE_USB_HEADSET, true, name = "USB-C Buds"), true)
        idle()
        vm.setUsbMode(true)
        val song = Uri.parse("content://media/external/audio/media/7")
        // A picked file gets index 7 and starts playing at once.
        vm.changeMusic(song)
        assertEquals(7, state.testToneIndex)
        playing(song)
        // Choosing a built-in tone again replaces the picked file.
        vm.setTestToneIndex(2)
        playing(tone(R.raw.test_tone3))
    }

    @Test fun exportCsvWritesSavedRecordsAndClearEmptiesThem() {
        // Export returns null while there are no saved records.
        assertNull(vm.exportCsv())
        // The record is written through the repository, and vm reads that same store when
        // exporting.
        TestRecordRepository(app).add(TestRecord("Buds 1", "00:11:22:33:44:01", "Buds", 1L, 2L,
            listOf(TestItemResult(TestItemType.CONNECTION, TestState.PASS)), true))
        val csv = vm.exportCsv()!!.readText().lines()
        // Row 1 follows the header. Name, address and model lead the row and the pass result ends
        // it; the middle columns are not checked.
        assertTrue(csv[1].startsWith("Buds 1,00:11:22:33:44:01,Buds,") && csv[1].endsWith(",PASS"))
        // Clearing resets the count, and export returns null again.
        vm.clearAllRecords()
        assertEquals(0, state.testCount)
        assertNull(vm.exportCsv())
    }
}
