/*
 * Holds the state of a test screen in an Android ViewModel built on the Application, with one
 * immutable UiState snapshot whose defaults describe the screen before any data arrives.
 */
package com.zentalix.eartester.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.zentalix.eartester.core.engine.TestRecord

/**
 * Extending AndroidViewModel gives access to the Application context and keeps the instance alive
 * across configuration changes.
 */
class TestViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts as null, so no TestRecord is held until one is assigned.
     */
    private var currentRecord: TestRecord? = null

    /**
     * Every field has a default, so UiState() is the starting state and later states come from
     * copy(). Display text starts as "--", RSSI filtering starts off with a threshold of -70, and
     * lockModelPrompt is null.
     */
    data class UiState(
        val scanning: Boolean = false,
        val btEnabled: Boolean = false,
        val lockEnabled: Boolean = true,
        val lockedModel: String = "",
        val autoUnbond: Boolean = true,
        val musicUri: String = "",
        val currentName: String = "--",
        val currentAddress: String = "--",
        val battery: String = "--",
        val rssi: String = "--",
        val micRunning: Boolean = false,
        val keyLit: Set<String> = emptySet(),
        val queueDevices: List<QueueRow> = emptyList(),
        val currentRecord: TestRecord? = null,
        val testCount: Int = 0,
        val toast: String = "",
        val autoConnect: Boolean = true,
        val rssiFilterEnabled: Boolean = false,
        val rssiFilterThreshold: Int = -70,
        val testToneIndex: Int = 0,
        val lockModelPrompt: String? = null,
        val licenseBlocked: Boolean = false,
        val licenseNotice: String = "",
        val licenseDeadline: String = "",
        val working: Boolean = false,
        val testMode: Int = 2,
        val connectMode: Int = 1,
        val strictFilter: Boolean = true,
        val usbMode: Boolean = false,
        val usbConnected: Boolean = false,
        val usbDeviceName: String = "",
        val wiredMode: Boolean = false,
        val wiredConnected: Boolean = false,
        val wiredLineType: Int = 0,
    )
}
