/*
 * Keeps the user's settings in one private SharedPreferences file. Each property reads its key,
 * with a fixed default, on every get and writes it back with apply on every set. There is no
 * cached copy, so a value set through one property is what the next get of that property returns.
 */
package com.zentalix.eartester.core.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * 用户设置：存于 SharedPreferences，每次读写都直接落到偏好文件。
 * 默认值与 TestViewModel.UiState 的初始值一致。
 */
class SettingsRepository(context: Context) {
    /**
     * Every property below reads and writes this one preferences file, named eartester_settings.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("eartester_settings", Context.MODE_PRIVATE)

    var modelLockEnabled: Boolean
        get() = prefs.getBoolean("model_lock_enabled", true)
        set(v) = prefs.edit().putBoolean("model_lock_enabled", v).apply()

    /**
     * An empty string means no locked model, and a stored null is also read back as empty.
     */
    var lockedModel: String
        get() = prefs.getString("locked_model", "") ?: ""
        set(v) = prefs.edit().putString("locked_model", v).apply()

    var autoUnbond: Boolean
        get() = prefs.getBoolean("auto_unbond", true)
        set(v) = prefs.edit().putBoolean("auto_unbond", v).apply()

    /**
     * Empty until a local file is chosen, and a stored null is read back as empty.
     */
    var musicUri: String
        get() = prefs.getString("music_uri", "") ?: ""
        set(v) = prefs.edit().putString("music_uri", v).apply()

    var autoConnect: Boolean
        get() = prefs.getBoolean("auto_connect", true)
        set(v) = prefs.edit().putBoolean("auto_connect", v).apply()

    var autoMusic: Boolean
        get() = prefs.getBoolean("auto_music", true)
        set(v) = prefs.edit().putBoolean("auto_music", v).apply()

    /** 0/1/2，见设置抽屉的测试模式。 */
    var testMode: Int
        get() = prefs.getInt("test_mode", 2)
        set(v) = prefs.edit().putInt("test_mode", v).apply()

    /** 0 = 一拖四挂载，1 = 单台连接。 */
    var connectMode: Int
        get() = prefs.getInt("connect_mode", 1)
        set(v) = prefs.edit().putInt("connect_mode", v).apply()

    var strictFilter: Boolean
        get() = prefs.getBoolean("strict_filter", true)
        set(v) = prefs.edit().putBoolean("strict_filter", v).apply()

    var rssiFilterEnabled: Boolean
        get() = prefs.getBoolean("rssi_filter_enabled", false)
        set(v) = prefs.edit().putBoolean("rssi_filter_enabled", v).apply()

    /**
     * Reads -70 until it is set; the drawer's slider writes whole values between -100 and -30.
     */
    var rssiFilterThreshold: Int
        get() = prefs.getInt("rssi_filter_threshold", -70)
        set(v) = prefs.edit().putInt("rssi_filter_threshold", v).apply()

    /**
     * Reads 0 until it is set; the drawer writes the index of the circled option that was tapped.
     */
    var testToneIndex: Int
        get() = prefs.getInt("test_tone_index", 0)
        set(v) = prefs.edit().putInt("test_tone_index", v).apply()

    var wiredLineType: Int
        get() = prefs.getInt("wired_line_type", 0)
        set(v) = prefs.edit().putInt("wired_line_type", v).apply()
}
