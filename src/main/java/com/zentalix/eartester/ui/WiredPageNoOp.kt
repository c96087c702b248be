/*
 * Singleton callback that does nothing when invoked, for required lambda slots.
 */
package com.zentalix.eartester.ui

/** 空操作的 `() -> Unit` 单例 */
internal object WiredPageNoOp : () -> Unit {
    override fun invoke() {}
}
