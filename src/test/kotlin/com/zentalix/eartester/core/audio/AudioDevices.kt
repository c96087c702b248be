/* Test helper: a shadow-built AudioDeviceInfo with its own id, role, address and product name. */
package com.zentalix.eartester.core.audio

import android.media.AudioDeviceInfo
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

private var nextId = 1

fun audioDevice(type: Int, sink: Boolean, address: String = "", name: String = ""): AudioDeviceInfo {
    val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(info, "mPort")
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", nextId++)
    ReflectionHelpers.setField(port, "mRole", if (sink) 2 else 1) // AudioPort.ROLE_SINK / ROLE_SOURCE
    ReflectionHelpers.setField(port, "mAddress", address)
    ReflectionHelpers.setField(port, "mName", name)
    return info
}
