/*
 * Keeps a pool of at most four mounted Bluetooth devices, keyed by MAC address in insertion order,
 * with each entry holding a connected flag, a connect time and display strings for RSSI and
 * battery. Battery levels and RSSI samples live in separate per-MAC maps that remove() leaves
 * alone, so a device that is removed and mounted again still finds its earlier values; only
 * clear() empties all three maps. add() either inserts a new entry or refreshes an existing one,
 * and onBatteryLevel() pushes the cached battery text into a pool entry when that MAC is mounted.
 */
package com.zentalix.eartester.manager

import android.bluetooth.BluetoothDevice
import android.util.Log

/**
 * 多设备挂载池：按 MAC 维护 [MountedState]（连接时间、RSSI/电量快照），
 * 上限 [mountMax] 台。另按 MAC 单独持有电量缓存 [batteryCache] 与 RSSI 采样 [rssiSamples]。
 */
class MountPoolManager {

    /**
     * 池内条目状态：BluetoothDevice + 连接/采样快照。
     */
    class MountedState(val device: BluetoothDevice) {
        var connected: Boolean = false
        var connectedAt: Long = 0L
        /**
         * "--" is the display placeholder for no value; add() never writes an incoming "--" over
         * an RSSI, but it stores any non-null battery string, including "--".
         */
        var rssi: String = "--"
        var battery: String = "--"
    }

    /** 池上限。 */
    val mountMax: Int = 4

    /** 挂载池：按 MAC 键控，保持插入顺序。*/
    private val mountedPool = LinkedHashMap<String, MountedState>()

    /** 每个 MAC 的 RSSI 采样（只保留首个采样值）。停止后清空。*/
    private val rssiSamples = HashMap<String, MutableList<Int>>()

    /** 每个 MAC 首次上报电量（%）的进程内缓存。*/
    private val batteryCache = LinkedHashMap<String, Int>()

    /** 按 MAC 查 [MountedState]，未命中 null。*/
    fun get(address: String): MountedState? = mountedPool[address]

    /** 按 MAC 取 [BluetoothDevice]，未命中 null。*/
    fun device(address: String): BluetoothDevice? = mountedPool[address]?.device

    /** 池内是否已挂此 MAC。*/
    fun contains(address: String): Boolean = address in mountedPool

    /** 池内挂载台数。*/
    fun size(): Int = mountedPool.size

    /** 池是否满。*/
    fun isFull(): Boolean = mountedPool.size >= mountMax

    /** 池是否空。*/
    fun isEmpty(): Boolean = mountedPool.isEmpty()

    /** 全量 [MountedState] 列表。*/
    fun all(): List<MountedState> = mountedPool.values.toList()

    /** 全量 [BluetoothDevice] 列表。*/
    fun allDevices(): List<BluetoothDevice> = mountedPool.values.map { it.device }

    /**
     * 按 MAC 加入挂载池。已存在 → 刷新连接态 + RSSI/电量快照并返回 false；
     * 已满 → 拒绝返回 false；成功入池返回 true。
     */
    fun add(device: BluetoothDevice, connectedAt: Long, battery: String?, rssi: String?): Boolean {
        // The existing-entry check runs before the capacity check, so a full pool still refreshes
        // its own members; that refresh returns false, just like a rejection.
        val existing = mountedPool[device.address]
        if (existing != null) {
            // 已在池 → 仅刷新连接态与快照，不重复挂载
            existing.connected = true
            existing.connectedAt = connectedAt
            if (battery != null) existing.battery = battery
            if (rssi != null && rssi != "--") existing.rssi = rssi
            return false
        }
        // With mountMax 4 and four entries already present, a fifth MAC is rejected and nothing is
        // stored.
        if (mountedPool.size >= mountMax) return false
        mountedPool[device.address] = MountedState(device).apply {
            connected = true
            this.connectedAt = connectedAt
            if (battery != null) this.battery = battery
            if (rssi != null && rssi != "--") this.rssi = rssi
        }
        Log.i(
            "MountPool",
            "挂载: ${device.name ?: device.address}（池内 ${mountedPool.size} 台）"
        )
        return true
    }

    /** 移出池，返回是否真移除。*/
    fun remove(address: String): Boolean {
        // Only the pool entry goes; the cached battery level and RSSI sample for this MAC stay
        // until clear().
        val removed = mountedPool.remove(address) != null
        if (removed) {
            Log.i(
                "MountPool",
                "移出挂载池: $address（池内 ${mountedPool.size} 台）"
            )
        }
        return removed
    }

    /** 清空全部挂载态 + 逐台 RSSI 采样 + 电量缓存。*/
    fun clear() {
        mountedPool.clear()
        rssiSamples.clear()
        batteryCache.clear()
    }

    /**
     * 电量回调钩子：按 MAC 缓存（已有缓存则保留原值），并同步到池内条目的电量快照。
     */
    fun onBatteryLevel(address: String, level: Int) {
        // The first report wins: levels 80 then 60 leave the cache at 80.
        if (address !in batteryCache) batteryCache[address] = level
        // The entry takes the cached text rather than the new level, so in the example above it
        // shows "80%" after both calls.
        mountedPool[address]?.let { st -> st.battery = batteryOf(address) ?: "--" }
    }

    /** 查缓存电量（仅命中时返回 "xx%"），未命中 null。*/
    fun batteryOf(address: String): String? = batteryCache[address]?.let { "$it%" }

    /**
     * RSSI 采样：该 MAC 尚无采样时记录本次值，已有采样则不再改动。
     */
    fun recordRssi(address: String, rssi: Int) {
        // A missing or empty list is replaced by a one-element list, so at most one sample is ever
        // held per MAC.
        if (rssiSamples[address].isNullOrEmpty()) rssiSamples[address] = mutableListOf(rssi)
    }

    /** 返回目标设备记录的 RSSI（首个采样值字符串），无采样返 "--"。*/
    fun rssiOf(address: String): String {
        val samples = rssiSamples[address] ?: return "--"
        if (samples.isEmpty()) return "--"
        // This returns the single stored sample, not a computed average; a first reading of -55
        // gives "-55".
        return "${samples.first()}"
    }
}
