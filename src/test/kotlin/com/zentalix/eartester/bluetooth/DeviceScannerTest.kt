/*
 * Drives DeviceScanner through Robolectric's shadow Bluetooth stack and checks which
 * classic-discovery results reach a DeviceQueueManager. The queue's lock lambda returns false, as
 * in the unlocked case of DeviceQueueManagerTest, so the queue adds no model filter of its own.
 * Found devices arrive in one of two ways: a real ACTION_FOUND broadcast routed through
 * BluetoothController, or a direct call to onClassicDeviceFound. The third test toggles the shadow
 * adapter's enabled flag to check start and stop.
 */
package com.zentalix.eartester.bluetooth

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zentalix.eartester.core.queue.DeviceQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceScannerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val queue = DeviceQueueManager({ false }, { "" })
    private val scope = CoroutineScope(Dispatchers.Main)
    private val scanner = DeviceScanner(app, queue, scope)
    private var discoveredCalls = 0

    /**
     * Cancels the main-dispatcher scope after each test so nothing the scanner launched outlives
     * the test instance.
     */
    @After
    fun tearDown() = scope.cancel()

    /**
     * Builds a shadow remote device named after its address. A null class leaves the device with
     * no BluetoothClass, which the filter test uses as its unclassified device.
     */
    private fun device(addr: String, cls: Int?): BluetoothDevice = adapter.getRemoteDevice(addr).also { d ->
        shadowOf(d).setName("Buds $addr")
        if (cls != null) shadowOf(d).setBluetoothClass(BluetoothClass(cls))
    }

    @Test
    fun foundHeadsetWithRssiReachesQueue() {
        scanner.onDiscovered = { discoveredCalls++ }
        // Only the found-device callback is wired, handing each device and its RSSI to the
        // scanner; every other callback is a no-op.
        val controller = BluetoothController(app, {}, {}, { d, rssi -> scanner.onClassicDeviceFound(d, rssi) }, {}, {}, { _, _ -> })
        controller.register()
        val d = device("00:11:22:33:44:55", HEADSET_CLASS)
        // The platform broadcast carries the RSSI extra as a short, so -58 is put as Short for the
        // receiver to read it.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothDevice.EXTRA_RSSI, (-58).toShort()))
        // Runs the pending broadcast delivery on the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(d), queue.pendingSnapshot())
        // Besides queueing, the scanner keeps its own discovered list with the RSSI taken from the
        // broadcast, here -58.
        assertEquals(-58, scanner.discovered.single { it.address == d.address }.rssi)
        assertNotNull(scanner.lastSeen(d.address))
        assertEquals(1, discoveredCalls)
    }

    @Test
    fun strictAndRssiFiltersKeepDevicesOutOfQueue() {
        // Accepts -70 or stronger: -80 fails, -50 passes.
        scanner.acceptRssi = { it >= -70 }
        val unclassified = device("00:11:22:33:44:01", null)
        val phone = device("00:11:22:33:44:02", PHONE_CLASS)
        val weak = device("00:11:22:33:44:03", HEADSET_CLASS)
        // Strict mode rejects the unclassified device, and the RSSI filter rejects the weak
        // headset. In non-strict mode the phone is still rejected, so neither list gets anything.
        scanner.strictFilter = true
        scanner.onClassicDeviceFound(unclassified, -50)
        scanner.onClassicDeviceFound(weak, -80)
        scanner.strictFilter = false
        scanner.onClassicDeviceFound(phone, -50)
        assertTrue(queue.pendingSnapshot().isEmpty() && scanner.discovered.isEmpty())
        // 非严格模式下未分类设备放行
        scanner.onClassicDeviceFound(unclassified, -50)
        // The same address that strict mode turned away is accepted now, so an earlier rejection
        // is not remembered.
        assertEquals(listOf(unclassified), queue.pendingSnapshot())
    }

    @Test
    fun startAndStopDriveDiscovery() {
        var error: String? = null
        scanner.onError = { error = it }
        // With the adapter off, start must not begin scanning and must report the problem through
        // onError.
        shadowOf(adapter).setEnabled(false)
        scanner.start()
        assertFalse(scanner.isScanning)
        assertNotNull(error)

        shadowOf(adapter).setEnabled(true)
        scanner.start()
        // Once the adapter is enabled, start sets isScanning and puts the shadow adapter into
        // discovery; stop must clear both.
        assertTrue(scanner.isScanning && adapter.isDiscovering)
        scanner.stop()
        assertFalse(scanner.isScanning || adapter.isDiscovering)
    }

    companion object {
        // 主类 AUDIO_VIDEO 的耳机；主类 PHONE 的手机
        private const val HEADSET_CLASS = BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
        private const val PHONE_CLASS = BluetoothClass.Device.PHONE_SMART
    }
}
