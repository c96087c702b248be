/* Tests of BatteryReader: only broadcast levels 0..100 with a device are reported; a GATT read that
 * is replaced or released closes its connection. */
package com.zentalix.eartester.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.zentalix.eartester.namedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BatteryReaderTest {
    @Test fun broadcastReportsOnlyLevelsInRange() {
        val app = RuntimeEnvironment.getApplication()
        val dev = namedDevice("00:00:00:00:00:0A", "E1")
        val got = mutableListOf<Int?>()
        // The callback also asserts the device, so a report for any other device fails the test.
        BatteryReader(app, CoroutineScope(Job())) { d, p -> assertEquals(dev, d); got += p }.register()
        // Builds the battery broadcast from its action string; a null level or device leaves that
        // extra out.
        fun send(level: Int?, device: BluetoothDevice? = dev) = app.sendBroadcast(
            Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED").apply {
                level?.let { putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", it) }
                device?.let { putExtra(BluetoothDevice.EXTRA_DEVICE, it) }
            })
        // Of these five, only 0 and 100 lie in 0..100; -1, 101 and a missing level must not be
        // reported.
        listOf(0, 100, -1, 101, null).forEach { send(it) }
        // A valid level without a device must also be dropped.
        send(50, null)
        // The broadcasts are delivered on the main looper, so it is run before the check.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<Int?>(0, 100), got)
    }

    @Test fun gattReadClosesItsConnectionWhenReplacedOrReleased() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val dev = namedDevice("00:00:00:00:00:0B", "E2")
        val reader = BatteryReader(app, CoroutineScope(Job())) { _, _ -> }
        // Polls every 20 ms for up to 3 s until the shadow device has at least n GATT connections,
        // since one need not exist yet when read returns. On timeout the short list fails at the
        // index.
        fun gatts(n: Int) = shadowOf(dev).bluetoothGatts.also {
            val until = System.currentTimeMillis() + 3000
            while (it.size < n && System.currentTimeMillis() < until) Thread.sleep(20)
        }
        reader.read(dev, null)
        val first = gatts(1)[0]
        // 第一次读还在 4 秒等待中，再读一次：旧连接须关掉
        reader.read(dev, null)
        val second = gatts(2)[1]
        assertTrue(shadowOf(first).isClosed)
        // release must close the GATT of the read still waiting.
        reader.release()
        assertTrue(shadowOf(second).isClosed)
    }
}
