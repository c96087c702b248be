/* Tests of BatteryReader's broadcast path: only levels 0..100 with a device are reported. */
package com.zentalix.eartester.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.zentalix.eartester.namedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BatteryReaderTest {
    @Test fun broadcastReportsOnlyLevelsInRange() {
        val app = RuntimeEnvironment.getApplication()
        val dev = namedDevice("00:00:00:00:00:0A", "E1")
        val got = mutableListOf<Int?>()
        BatteryReader(app, CoroutineScope(Job())) { d, p -> assertEquals(dev, d); got += p }.register()
        fun send(level: Int?, device: BluetoothDevice? = dev) = app.sendBroadcast(
            Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED").apply {
                level?.let { putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", it) }
                device?.let { putExtra(BluetoothDevice.EXTRA_DEVICE, it) }
            })
        listOf(0, 100, -1, 101, null).forEach { send(it) }
        send(50, null)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<Int?>(0, 100), got)
    }
}
