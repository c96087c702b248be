/*
 * Singleton no-op callback for the components package.
 */
package com.zentalix.eartester.ui.components

/** 空操作的 `() -> Unit` 单例 */
internal object SettingsDrawerNoOp : () -> Unit {
    override fun invoke() {}
}
