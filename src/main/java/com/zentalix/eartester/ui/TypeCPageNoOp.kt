/*
 * Singleton callback whose invocation does nothing, for slots requiring a lambda.
 */
package com.zentalix.eartester.ui

/** 空操作的 `() -> Unit` 单例 */
internal object TypeCPageNoOp : () -> Unit {
    override fun invoke() {}
}
