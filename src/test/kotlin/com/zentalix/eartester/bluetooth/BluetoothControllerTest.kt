/*
 * Checks BluetoothController against Robolectric's Bluetooth shadows. setUp installs shadow
 * Headset and A2DP proxies on the default adapter, builds a controller whose callbacks each append
 * one tagged line to events, and registers it. The broadcast test sends intents and compares the
 * log in order. The other tests check device, profile and bond state on the shadows after
 * controller calls.
 */
package com.zentalix.eartester.bluetooth

import android.app.Application
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class BluetoothControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each line is a tag, the address and an optional value, so one list records both call order
     * and arguments.
     */
    private val events = mutableListOf<String>()
    private lateinit var headset: BluetoothHeadset
    private lateinit var a2dp: BluetoothA2dp
    private lateinit var controller: BluetoothController

    private fun device(addr: String): BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr)

    @Before
    fun setUp() {
        // The shadow adapter hands these out as the Headset and A2DP proxies, and the tests then
        // inspect them directly.
        headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply {
            setProfileProxy(BluetoothProfile.HEADSET, headset)
            setProfileProxy(BluetoothProfile.A2DP, a2dp)
        }
        controller = BluetoothController(
            app,
            onConnected = { events += "acl+ ${it.address}" },
            onProfileConn = { events += "profile ${it.address}" },
            onDeviceFound = { d, rssi -> events += "found ${d.address} $rssi" },
            onDisconnected = { events += "acl- ${it.address}" },
            onPairRequest = { events += "pair ${it.address}" },
            onBondChanged = { d, state -> events += "bond ${d.address} $state" },
            onA2dpPlaying = { d, playing -> events += "playing ${d.address} $playing" },
        )
        controller.register()
    }

    /**
     * Every broadcast carries the device. Idling the main looper delivers it before send returns,
     * so a check right after a send sees its effect.
     */
    private fun send(action: String, d: BluetoothDevice, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun broadcastsReachTheirCallbacks() {
        val d = device("00:11:22:33:44:55")
        send(BluetoothDevice.ACTION_FOUND, d) { putExtra(BluetoothDevice.EXTRA_RSSI, (-61).toShort()) }
        send(BluetoothDevice.ACTION_PAIRING_REQUEST, d)
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, d) { putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED) }
        send(BluetoothDevice.ACTION_ACL_CONNECTED, d)
        // 只有 STATE_CONNECTED 的 profile 变化才算连上
        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, d) { putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING) }
        // The CONNECTING Headset change above logs nothing, so this CONNECTED A2DP change gives
        // the only profile line.
        send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, d) { putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED) }
        // STATE_PLAYING is logged as playing true.
        send(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, d) { putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING) }
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, d)
        val a = d.address
        // Eight broadcasts gave seven lines in send order; the CONNECTING change is the only one
        // without a line.
        assertEquals(
            listOf("found $a -61", "pair $a", "bond $a ${BluetoothDevice.BOND_BONDED}", "acl+ $a", "profile $a", "playing $a true", "acl- $a"),
            events
        )
        controller.unregister()
        send(BluetoothDevice.ACTION_ACL_CONNECTED, d)
        // After unregister the new ACL broadcast must not be logged, so the count stays at the
        // seven lines above.
        assertEquals(7, events.size)
    }

    @Test
    fun pairAndConnectCallsReachTheDevice() {
        val d = device("00:11:22:33:44:66")
        controller.autoConfirmPairing(d)
        // autoConfirmPairing must set the pairing confirmation on the device itself.
        assertEquals(true, shadowOf(d).pairingConfirmation)

        assertFalse(controller.isDeviceConnected(d))
        controller.connectHeadsetOnly(d)
        // Connecting the headset profile alone makes isDeviceConnected true and lists the device
        // on the Headset proxy.
        assertTrue(controller.isDeviceConnected(d))
        assertEquals(listOf(d), headset.connectedDevices)

        // A headset link does not count as an audio stream until the device is connected on A2DP.
        assertFalse(controller.isAudioStreamConnected(d))
        shadowOf(a2dp).addDevice(d, BluetoothProfile.STATE_CONNECTED)
        assertTrue(controller.isA2dpConnected(d) && controller.isAudioStreamConnected(d))
        controller.setActiveA2dpDevice(d)
        // The device set as active A2DP must be read back through activeA2dpDevice.
        assertEquals(d, controller.activeA2dpDevice)
    }

    @Test
    fun disconnectAllDropsConnectedHeadsetsAndUnpairAllEveryBond() {
        val connected = device("00:11:22:33:44:77")
        val idle = device("00:11:22:33:44:88")
        // Both devices are bonded, but only one is connected on the Headset proxy.
        for (d in listOf(connected, idle)) shadowOf(d).apply { setCreatedBond(true); setBondState(BluetoothDevice.BOND_BONDED) }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(connected, idle))
        shadowOf(headset).addConnectedDevice(connected)

        // disconnectAll disconnects and unbonds only the connected device, and the idle bond
        // stays.
        controller.disconnectAll()
        assertFalse(controller.isDeviceConnected(connected))
        assertEquals(BluetoothDevice.BOND_NONE, connected.bondState)
        assertEquals(BluetoothDevice.BOND_BONDED, idle.bondState)

        // unpairAll then removes every remaining bond, here the idle one.
        controller.unpairAll()
        assertEquals(BluetoothDevice.BOND_NONE, idle.bondState)
    }
}
