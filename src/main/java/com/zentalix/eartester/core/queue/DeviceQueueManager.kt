/*
 * Sorts discovered Bluetooth devices into a pending test queue or an ignored list. The lock
 * settings are read through live lambdas, so setting changes take effect without rebuilding the
 * object. onDeviceDiscovered registers each address once through seen. markCurrent and
 * onCurrentFinished then step through pending, while onDeviceGone and relock drop registrations so
 * a device can be classified again. Registration, removal and reordering run under
 * synchronized(this).
 */
package com.zentalix.eartester.core.queue

import android.bluetooth.BluetoothDevice
import com.zentalix.eartester.core.engine.ScannedDevice
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 设备队列管理：扫描到的设备按"锁型号"过滤，
 * 匹配的进待测队列，不匹配的进 ignored 列表。
 * 核心状态用 synchronized 保护。
 */
class DeviceQueueManager(
    /** "是否启用型号锁定"的实时查询。 */
    private val lockModelEnabled: () -> Boolean,
    /** 锁定型号名的实时查询。 */
    private val lockedModel: () -> String,
) {

    /** 匹配锁定型号的待测设备队列；不匹配的记入 ignored。 */
    private val pending = ConcurrentLinkedQueue<BluetoothDevice>()
    /**
     * Entries added here always carry rssi -128, because onDeviceDiscovered receives no signal
     * reading.
     */
    val ignored: MutableList<ScannedDevice> = mutableListOf()

    /** 当前正在测的设备。 */
    var current: BluetoothDevice? = null
        private set

    /** 历史登记过的设备地址——保证同一只只登记一次（不论进 pending 还是 ignored）。 */
    private val seen = mutableSetOf<String>()

    val pendingCount: Int get() = pending.size

    /** 清空队列、登记记录和 ignored 列表。 */
    fun clear() = synchronized(this) { pending.clear(); seen.clear(); ignored.clear() }

    /** pending 快照。 */
    fun pendingSnapshot(): List<BluetoothDevice> = pending.toList()

    /** 取 pending 队头但不移除。 */
    fun peekNext(): BluetoothDevice? = pending.peek()

    /** 设备是否匹配锁定型号（对外暴露 matchesLock）。 */
    fun matchesLockFor(device: BluetoothDevice): Boolean = matchesLock(device)

    /** 展示用型号名：设备名包含锁定型号时返回锁定型号，否则返回设备名。 */
    fun extractModel(device: BluetoothDevice): String {
        val name = device.name.orEmpty()
        val lock = lockedModel()
        return if (lock.isNotBlank() && name.contains(lock, ignoreCase = true)) lock else name
    }

    /** 未启用锁定或锁定型号为空时放行；否则要求设备名包含锁定型号（忽略大小写）。 */
    private fun matchesLock(device: BluetoothDevice): Boolean {
        if (!lockModelEnabled()) return true
        val lock = lockedModel()
        if (lock.isBlank()) return true
        // An unnamed device can never match an active lock, so it lands in ignored.
        val name = device.name ?: return false
        return name.contains(lock, ignoreCase = true)
    }

    /**
     * 扫描回调：登记一次设备，决定它的去向。
     * 型号匹配进 pending 并返回 true；不匹配记入 ignored 列表（不静默丢弃）。
     * 跳过已登记过的，保证同一只只登记一次。
     */
    fun onDeviceDiscovered(device: BluetoothDevice): Boolean = synchronized(this) {
        val addr = device.address
        // A repeated address returns false even if it was accepted earlier, so callers see true
        // only on first registration.
        if (addr in seen) return false
        seen.add(addr)
        // Covers devices that relock put back into pending after dropping them from seen: a rescan
        // re-adds the address to seen without queuing it a second time.
        if (pending.any { it.address == addr }) return false
        val match = matchesLock(device)
        if (match) pending.add(device)
        else ignored.add(ScannedDevice(device, device.name ?: device.address, rssi = -128, address = device.address))
        return match
    }

    /** 把设备标为"当前测试中"（不动队列）。 */
    fun markCurrent(device: BluetoothDevice) { current = device }

    /** 当前测试完成：清当前引用并取出队列下一只，空了返回 null。 */
    fun onCurrentFinished(): BluetoothDevice? {
        current = null
        return pending.poll()
    }

    /** 设备已连上：移出 pending（仍留在 seen，不会被重复登记）。 */
    fun markDone(device: BluetoothDevice) { pending.removeIf { it.address == device.address } }

    /** 清当前引用，不动队列。 */
    fun clearCurrent() { current = null }

    /** 设备消失：从 seen + pending + ignored 全清，允许日后重新登记。 */
    fun onDeviceGone(address: String) {
        synchronized(this) {
            seen.remove(address)
            pending.removeIf { it.address == address }
            ignored.removeAll { it.address == address }
        }
    }

    /** 把设备移到队首。 */
    fun prioritize(device: BluetoothDevice) {
        synchronized(this) {
            // Rebuilds the queue with the device first. For example, [A, B, C] with C gives [C, A,
            // B]. A device that was not queued is inserted anyway.
            pending.remove(device)
            val tmp = mutableListOf(device)
            tmp.addAll(pending)
            pending.clear(); pending.addAll(tmp)
        }
    }

    /** 把设备移到队尾。 */
    fun moveToTail(device: BluetoothDevice) {
        synchronized(this) {
            // Removing every entry with that address first means a queued device ends up last
            // exactly once, and an unqueued one is simply appended.
            pending.removeIf { it.address == device.address }
            if (pending.none { it.address == device.address }) pending.add(device)
        }
    }

    /** 锁型号设置变化后重新过滤：pending 中不匹配的移除（正在测的保留），ignored 中匹配的放回 pending。 */
    fun relock() {
        synchronized(this) {
            val cur = current?.address
            // 当前正在测的那只保留不动
            val moveToHide = pending.filter { it.address != cur && !matchesLock(it) }
            val keep = pending.filter { it.address == cur || matchesLock(it) }
            pending.clear()
            pending.addAll(keep)
            moveToHide.forEach {
                seen.remove(it.address)        // 让它将来被重扫时能再登记一次
            }
            // ignored 中匹配新型号的放回 pending
            val allHidden = ignored.filter { matchesLock(it.device) }
            ignored.removeAll { it in allHidden }
            // Restored entries also leave seen, so a later lock change can reclassify them. The
            // none check avoids a duplicate if the address is already queued.
            allHidden.forEach { sd ->
                seen.remove(sd.device.address)
                if (pending.none { it.address == sd.device.address }) pending.add(sd.device)
            }
        }
    }

}
