package com.zentalix.eartester

import android.app.Application
import com.zentalix.eartester.core.settings.SettingsRepository

/** 应用入口：持有全局设置仓库，TestViewModel 通过它读取设置。 */
class EarTesterApp : Application() {
    lateinit var settings: SettingsRepository
        private set

    override fun onCreate() {
        super.onCreate()
        settings = SettingsRepository(this)
    }
}
